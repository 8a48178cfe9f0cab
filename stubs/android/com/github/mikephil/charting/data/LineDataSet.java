/*
 * Stores each line setting as given.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * Stand-in for MPAndroidChart (a chart renderer): entries drawn as a line, with its line, fill,
 * circle and highlight settings. The settings are only kept.
 */
public class LineDataSet extends DataSet<Entry> implements ILineDataSet {

    private int highLightColor;
    private float highlightLineWidth;
    private boolean drawFilled;
    private int fillAlpha = 85;
    private int fillColor;
    /**
     * MPAndroidChart starts the line width at 2.5 and caps it at 10; this stub starts at 1 and
     * keeps any value.
     */
    private float lineWidth = 1f;
    private float[] dashedLine;
    private boolean drawCircles = true;

    public LineDataSet(List<Entry> values, String label) {
        super(values, label);
    }

    public void setHighLightColor(int color) {
        this.highLightColor = color;
    }

    public void setHighlightLineWidth(float width) {
        this.highlightLineWidth = width;
    }

    public void setDrawFilled(boolean filled) {
        this.drawFilled = filled;
    }

    public void setFillAlpha(int alpha) {
        this.fillAlpha = alpha;
    }

    public void setFillColor(int color) {
        this.fillColor = color;
    }

    public void setLineWidth(float width) {
        this.lineWidth = width;
    }

    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        this.dashedLine = new float[] {lineLength, spaceLength, phase};
    }

    public void setDrawCircles(boolean enabled) {
        this.drawCircles = enabled;
    }
}
