/*
 * Stand-in for MPAndroidChart's Entry: one point. Entry(float x, float y) is an (x, y) point;
 * Entry(float value, int xIndex) is a value at an integer x index. getX gives the x (or index),
 * getY the value.
 */
package com.github.mikephil.charting.data;

public class Entry {
    private final float x;
    private final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Entry(float value, int xIndex) {
        this.x = xIndex;
        this.y = value;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
