package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart (a chart renderer): the description label of a chart.
 */
public class Description extends ComponentBase {
}
