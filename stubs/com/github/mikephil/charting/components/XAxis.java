/* Stand-in for MPAndroidChart's XAxis: the horizontal axis; its labels are drawn inside the chart, at the bottom. */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition {BOTTOM_INSIDE}

    private XAxisPosition position = XAxisPosition.BOTTOM_INSIDE;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }
}
