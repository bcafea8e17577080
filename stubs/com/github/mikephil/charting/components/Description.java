/*
 * Stand-in for MPAndroidChart's Description: a caption the chart draws at the bottom right of its
 * plot, yOffset pixels above the bottom. Text size in pixels.
 */
package com.github.mikephil.charting.components;

import android.graphics.Paint;

import com.github.mikephil.charting.utils.Utils;

public class Description {
    private String text = "";
    private float textSize = Utils.convertDpToPixel(20f);
    private Paint.Align textAlign = Paint.Align.RIGHT;
    private float yOffset;

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /**
     * Stored in pixels as given; MPAndroidChart's setTextSize takes dp, clamps it to 6–24 and
     * converts it.
     */
    public void setTextSize(float size) {
        textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextAlign(Paint.Align align) {
        textAlign = align;
    }

    public Paint.Align getTextAlign() {
        return textAlign;
    }

    public void setYOffset(float yOffset) {
        this.yOffset = yOffset;
    }

    public float getYOffset() {
        return yOffset;
    }
}
