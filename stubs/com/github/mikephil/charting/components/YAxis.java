/*
 * Stand-in for MPAndroidChart's YAxis: a vertical axis; its labels are drawn inside the chart, on
 * the left. A range taken from the data starts at zero unless setStartAtZero(false), and gets
 * spaceTop percent of itself added on top.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    /** Every data set is drawn against the left axis. */
    public enum AxisDependency {LEFT}

    public enum YAxisLabelPosition {INSIDE_CHART}

    private YAxisLabelPosition position = YAxisLabelPosition.INSIDE_CHART;
    private float spaceTop = 10f;
    private boolean startAtZero = true;

    public void setPosition(YAxisLabelPosition position) {
        this.position = position;
    }

    /** Room above the largest value, in percent of the range. */
    public void setSpaceTop(float percent) {
        spaceTop = percent;
    }

    /**
     * MPAndroidChart's version fixes the minimum at 0, or clears a set minimum; here it only
     * shapes the data range, and negative data still lower it.
     */
    public void setStartAtZero(boolean startAtZero) {
        this.startAtZero = startAtZero;
    }

    public void setAxisMinValue(float min) {
        setAxisMinimum(min);
    }

    public void setAxisMaxValue(float max) {
        setAxisMaximum(max);
    }

    @Override
    public void calculate(float dataMin, float dataMax) {
        float min = startAtZero ? Math.min(0f, dataMin) : dataMin;
        float max = startAtZero ? Math.max(0f, dataMax) : dataMax;
        super.calculate(min, max + (max - min) * spaceTop / 100f);
    }
}
