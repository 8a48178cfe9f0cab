/*
 * Keeps axis settings that nothing here reads; unlike MPAndroidChart, setting a maximum or minimum
 * updates no axis range.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Stand-in for MPAndroidChart (a chart renderer): the settings of a chart axis. They are only
 * kept.
 */
public abstract class AxisBase extends ComponentBase {

    private ValueFormatter valueFormatter;
    private boolean drawAxisLine = true;
    private boolean drawGridLines = true;
    private boolean drawLabels = true;
    private Float axisMaximum;
    private Float axisMinimum;

    public void setValueFormatter(ValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    public void setDrawAxisLine(boolean enabled) {
        this.drawAxisLine = enabled;
    }

    public void setDrawGridLines(boolean enabled) {
        this.drawGridLines = enabled;
    }

    public void setDrawLabels(boolean enabled) {
        this.drawLabels = enabled;
    }

    public void setAxisMaximum(float max) {
        this.axisMaximum = max;
    }

    public void setAxisMinimum(float min) {
        this.axisMinimum = min;
    }
}
