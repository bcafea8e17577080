/*
 * Stand-in for MPAndroidChart's AxisBase: what an axis of the LineChart stand-in holds. Its range
 * is the one set with setAxisMinimum/setAxisMaximum, or else the one the chart works out from the
 * data; its labels come from the value formatter when one is set.
 */
package com.github.mikephil.charting.components;

import android.graphics.DashPathEffect;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.utils.Utils;

import java.text.DecimalFormat;

public class AxisBase {
    private boolean enabled = true;
    private final float textSize = Utils.convertDpToPixel(10f);
    private IAxisValueFormatter valueFormatter;
    private DashPathEffect gridDash;
    private boolean customMinimum, customMaximum;
    private float minimum, maximum;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Size of the axis labels, in pixels. */
    public float getTextSize() {
        return textSize;
    }

    public void setValueFormatter(IAxisValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    public String getFormattedLabel(float value) {
        if (valueFormatter != null)
            return valueFormatter.getFormattedValue(value, this);
        return new DecimalFormat("#.##").format(value);
    }

    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        gridDash = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }

    /** The dash of the grid lines, or null for solid ones. */
    public DashPathEffect getGridDashPathEffect() {
        return gridDash;
    }

    // No caller adds limit lines, so there are none to remove or to place behind the data.
    public void removeAllLimitLines() {
    }

    public void setDrawLimitLinesBehindData(boolean behind) {
    }

    public void setAxisMinimum(float min) {
        customMinimum = true;
        minimum = min;
    }

    public void setAxisMaximum(float max) {
        customMaximum = true;
        maximum = max;
    }

    public float getAxisMinimum() {
        return minimum;
    }

    public float getAxisMaximum() {
        return maximum;
    }

    /** Takes the data's range for the ends not set by hand (called by the chart). */
    public void calculate(float dataMin, float dataMax) {
        if (!customMinimum)
            minimum = dataMin;
        // In MPAndroidChart, ends that come out equal are pulled one unit apart, so an axis over a
        // single value still has range; here equal ends stay equal.
        if (!customMaximum)
            maximum = dataMax;
    }
}
