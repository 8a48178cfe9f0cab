/*
 * Shows text cut to a set number of lines with a trailing ellipsis, and each tap switches between
 * that collapsed height and the full text. The click handler both applies the collapsed count and
 * compares against it.
 */
package com.sollanex.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import eu.branevex.peakfinder.R;

public class EnlargeableTextView extends AppCompatTextView {
    /**
     * Collapsed line count. It is 2 unless the styled attribute at index 0 sets another value.
     */
    private int linesMinimized = 2;

    public EnlargeableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.EnlargeableTextView);
        linesMinimized = attributes.getInt(0, linesMinimized);
        attributes.recycle();
        setupCollapse();
    }

    private void setupCollapse() {
        setMaxLines(linesMinimized);
        setEllipsize(TextUtils.TruncateAt.END);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggle between the collapsed line count and a practically unlimited one
                setMaxLines(getMaxLines() == linesMinimized ? 50000 : linesMinimized);
            }
        });
    }

    public int getLinesMinimized() {
        return linesMinimized;
    }

    /**
     * This also collapses the view at once, and later taps toggle against the new count.
     */
    public void setLinesMinimized(int linesMinimized) {
        this.linesMinimized = linesMinimized;
        setMaxLines(linesMinimized);
    }
}
