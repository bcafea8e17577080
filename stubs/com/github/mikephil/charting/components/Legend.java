/* Stand-in for MPAndroidChart's Legend: holds its switch and place; the LineChart stand-in draws no legend. */
package com.github.mikephil.charting.components;

public class Legend {

    public enum LegendPosition {BELOW_CHART_LEFT}

    private boolean enabled = true;
    private LegendPosition position = LegendPosition.BELOW_CHART_LEFT;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPosition(LegendPosition position) {
        this.position = position;
    }
}
