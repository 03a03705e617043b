// Stands in for MPAndroidChart's (com.github.mikephil.charting) Legend: whether a chart names its data sets.
package com.github.mikephil.charting.components;

public class Legend {
    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
