package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart (a chart renderer): a part of a chart that can be switched on or
 * off.
 */
public abstract class ComponentBase {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
