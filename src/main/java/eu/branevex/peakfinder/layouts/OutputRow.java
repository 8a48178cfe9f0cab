/*
 * A single horizontal row: a one-line title on the left takes all spare width, and a bold one-line
 * value sits at the right end. The value lives in a FrameLayout, so it can be swapped for any
 * custom view. Title and value text can come from styled attributes, and blank strings keep the
 * defaults.
 */
package eu.branevex.peakfinder.layouts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import common.ui.util.ViewUtils;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.StyleAttrs;
import eu.branevex.peakfinder.util.DensityUtils;

public class OutputRow extends LinearLayout {

    private FrameLayout   contentContainer;

    public TextView       titleView;
    public TextView       valueView;

    public OutputRow(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Index 1 holds the title and index 0 the value.
        TypedArray a = getContext().obtainStyledAttributes(attrs, StyleAttrs.OUTPUT_ROW);
        String title = a.getString(1);
        String val = a.getString(0);
        a.recycle();

        initViews();

        // Null or whitespace-only attribute strings keep the default title and the value "0".
        if (title != null && title.trim().length() > 0)
            titleView.setText(title);
        if (val != null && val.trim().length() > 0)
            valueView.setText(val);
    }

    private void          initViews() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        ViewUtils.applyStyle(this);

        int margin = DensityUtils.dpToPx(getContext(), 10.0);

        titleView = new TextView(getContext());
        // Zero width with weight 1 lets the title fill whatever the value container leaves, with
        // the ellipsis cutting it on overflow.
        LinearLayout.LayoutParams titleViewLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        titleViewLp.setMargins(margin, margin, margin, margin);
        titleView.setLayoutParams(titleViewLp);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        titleView.setText(getContext().getString(R.string.Title));
        addView(titleView);

        contentContainer = new FrameLayout(getContext());
        contentContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(contentContainer);

        valueView = new TextView(getContext());
        FrameLayout.LayoutParams valueViewLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        valueViewLp.setMargins(margin, margin, margin, margin);
        valueView.setLayoutParams(valueViewLp);
        valueView.setMaxLines(1);
        valueView.setEllipsize(TextUtils.TruncateAt.END);
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        valueView.setTypeface(Typeface.DEFAULT_BOLD);
        valueView.setText("0");
        contentContainer.addView(valueView);
    }

    /**
     * Ignores views without FrameLayout.LayoutParams, returning with no error. Otherwise it
     * removes every current child of the container, the default value view included, before adding
     * the new view.
     */
    public void           setContentView(View view) {
        if (view.getLayoutParams() == null)
            return;
        if (!(view.getLayoutParams() instanceof FrameLayout.LayoutParams))
            return;

        contentContainer.removeAllViews();
        contentContainer.addView(view);
    }

    public void           setTitle(String title) {
        titleView.setText(title);
    }

    public void           setValue(String value) {
        valueView.setText(value);
    }

}
