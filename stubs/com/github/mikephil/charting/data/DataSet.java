/* Stand-in for MPAndroidChart's DataSet: a labelled list of entries. */
package com.github.mikephil.charting.data;

import java.util.List;

public class DataSet {
    private final List<Entry> entries;
    private final String label;

    public DataSet(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public int getEntryCount() {
        return entries.size();
    }

    public Entry getEntryForIndex(int index) {
        return entries.get(index);
    }

    public int getEntryIndex(Entry e) {
        return entries.indexOf(e);
    }

    // Bounds are read from the entries whenever they are needed, so there is nothing to redo here.
    public void notifyDataSetChanged() {
    }
}
