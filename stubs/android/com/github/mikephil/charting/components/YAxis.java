package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart (a chart renderer): a y axis, on the left or the right side.
 */
public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    private final AxisDependency axisDependency;

    public YAxis(AxisDependency axisDependency) {
        this.axisDependency = axisDependency;
    }
}
