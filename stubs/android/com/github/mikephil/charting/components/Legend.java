package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart (a chart renderer): the legend of a chart.
 */
public class Legend extends ComponentBase {
}
