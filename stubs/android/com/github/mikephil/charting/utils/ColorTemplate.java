package com.github.mikephil.charting.utils;

/**
 * Stand-in for MPAndroidChart (a chart renderer): a ready-made set of data set colours.
 */
public class ColorTemplate {

    public static final int[] LIBERTY_COLORS = {
            0xFF4E79A7, 0xFFF28E2B, 0xFF59A14F, 0xFFE15759, 0xFF76B7B2
    };
}
