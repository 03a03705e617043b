// Stands in for MPAndroidChart's (com.github.mikephil.charting) AxisBase: what an axis draws and its range.
package com.github.mikephil.charting.components;

public class AxisBase {
    private boolean drawLabels = true;
    private boolean drawAxisLine = true;
    private boolean drawGridLines = true;
    private int labelCount = 6;
    private boolean forceLabels;
    private Float axisMinimum;
    private Float axisMaximum;

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setLabelCount(int count, boolean force) {
        labelCount = count;
        forceLabels = force;
    }

    public int getLabelCount() {
        return labelCount;
    }

    /** Without a set minimum the axis starts at the data's smallest value. */
    public float getAxisMinimum() {
        return axisMinimum != null ? axisMinimum : Float.NaN;
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public float getAxisMaximum() {
        return axisMaximum != null ? axisMaximum : Float.NaN;
    }

    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }
}
