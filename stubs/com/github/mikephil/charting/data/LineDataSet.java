/*
 * Stand-in for MPAndroidChart's LineDataSet: a data set drawn as a line, with its colour, width
 * (dp), dashes, circles and the look of its highlight. Values are not written next to the points.
 */
package com.github.mikephil.charting.data;

import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet extends DataSet implements ILineDataSet {
    private int color = Color.rgb(64, 89, 128);
    private float lineWidth = 1f;
    private DashPathEffect dash;
    private boolean drawCircles = true;
    private Integer circleColor;
    private float circleRadius = 4f;
    private boolean highlightEnabled = true;
    private int highLightColor = Color.rgb(255, 187, 115);
    private float highlightLineWidth = 1f;
    private boolean drawVerticalHighlight = true;
    private boolean drawHorizontalHighlight = true;
    private int valueTextColor = Color.BLACK;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public void setColor(int color) {
        this.color = color;
    }

    /** Takes colour resource ids; the line is drawn in the first. */
    public void setColors(int[] colorResIds, Context context) {
        color = context.getResources().getColor(colorResIds[0]);
    }

    @Override
    public int getColor() {
        return color;
    }

    public void setLineWidth(float width) {
        // Kept in dp as given; MPAndroidChart clamps the width to 0.2–10 and converts it to
        // pixels.
        lineWidth = width;
    }

    @Override
    public float getLineWidth() {
        return lineWidth;
    }

    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        dash = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }

    @Override
    public DashPathEffect getDashPathEffect() {
        return dash;
    }

    public void setDrawCircles(boolean drawCircles) {
        this.drawCircles = drawCircles;
    }

    @Override
    public boolean isDrawCirclesEnabled() {
        return drawCircles;
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }

    /** The circle colour set, or else the line's. */
    @Override
    public int getCircleColor() {
        // Following the line colour is this stub's own rule; MPAndroidChart's circles default to a
        // fixed light blue whatever the line colour.
        return circleColor != null ? circleColor : color;
    }

    public void setCircleSize(float radius) {
        circleRadius = radius;
    }

    @Override
    public float getCircleRadius() {
        return circleRadius;
    }

    public void setHighlightEnabled(boolean enabled) {
        highlightEnabled = enabled;
    }

    @Override
    public boolean isHighlightEnabled() {
        return highlightEnabled;
    }

    public void setHighLightColor(int color) {
        highLightColor = color;
    }

    @Override
    public int getHighLightColor() {
        return highLightColor;
    }

    public void setHighlightLineWidth(float width) {
        highlightLineWidth = width;
    }

    @Override
    public float getHighlightLineWidth() {
        return highlightLineWidth;
    }

    public void setDrawHighlightIndicators(boolean enabled) {
        drawVerticalHighlight = enabled;
        drawHorizontalHighlight = enabled;
    }

    public void setDrawVerticalHighlightIndicator(boolean enabled) {
        drawVerticalHighlight = enabled;
    }

    @Override
    public boolean isVerticalHighlightIndicatorEnabled() {
        return drawVerticalHighlight;
    }

    public void setDrawHorizontalHighlightIndicator(boolean enabled) {
        drawHorizontalHighlight = enabled;
    }

    @Override
    public boolean isHorizontalHighlightIndicatorEnabled() {
        return drawHorizontalHighlight;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }
}
