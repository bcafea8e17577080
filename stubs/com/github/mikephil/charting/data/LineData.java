/*
 * Stand-in for MPAndroidChart's LineData: the data sets of a LineChart. It keeps the list it is
 * given (not a copy), so sets added to that list later are part of it; its bounds are read from
 * the sets as they are now.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineData {
    private final List<ILineDataSet> dataSets;

    public LineData(List<ILineDataSet> dataSets) {
        this.dataSets = dataSets;
    }

    public List<ILineDataSet> getDataSets() {
        return dataSets;
    }

    public ILineDataSet getDataSetByIndex(int index) {
        return dataSets.get(index);
    }

    public float getXMin() {
        return bound(true, false);
    }

    public float getXMax() {
        return bound(true, true);
    }

    public float getYMin() {
        return bound(false, false);
    }

    public float getYMax() {
        return bound(false, true);
    }

    /** The smallest or largest x or y of all entries; 0 when there are none. */
    private float bound(boolean x, boolean max) {
        // Empty sets give 0 here; MPAndroidChart's LineData starts minima at Float.MAX_VALUE and
        // maxima at -Float.MAX_VALUE.
        float result = 0f;
        boolean found = false;
        for (ILineDataSet set : dataSets) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float v = x ? e.getX() : e.getY();
                result = !found ? v : max ? Math.max(result, v) : Math.min(result, v);
                found = true;
            }
        }
        return result;
    }
}
