/*
 * Stacks a one-line, bold, all-caps title above a single child view declared in XML, taking the
 * title text and colour from attributes.
 */
package com.sollanex.layouts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.StyleAttrs;
import eu.branevex.peakfinder.util.DensityUtils;

import java.util.Objects;

public class InputBlock extends LinearLayout {

    private TextView titleView;

    public InputBlock(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Built before the attributes are read, so the title view is child 0 and any XML children
        // follow it.
        initViews();

        TypedArray ta = context.obtainStyledAttributes(attrs, StyleAttrs.INPUT_BLOCK);
        String title = ta.getString(0);
        // Index 0 is the title and 1 its colour; the colour defaults to colorPrimary, the same
        // value initViews sets.
        int titleColor = ta.getColor(1, getResources().getColor(R.color.colorPrimary));
        ta.recycle();

        // Only an empty-string title keeps the R.string.Title default; any other value, null
        // included, is passed to setTitle.
        if (!Objects.equals(title, "")) setTitle(title);
        setTitleColor(titleColor);
    }

    private void initViews() {
        setOrientation(LinearLayout.VERTICAL);

        titleView = new TextView(getContext());
        titleView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        titleView.setAllCaps(true);
        titleView.setTextColor(getResources().getColor(R.color.colorPrimary));
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        // 5 dp converted to pixels for the current density, used on all four sides.
        int titlePad = DensityUtils.dpToPx(getContext(), 5.0);
        titleView.setPadding(titlePad, titlePad, titlePad, titlePad);
        titleView.setText(R.string.Title);
        // One line ending in an ellipsis, so a long title never wraps.
        titleView.setLines(1);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        addView(titleView);
    }

    /**
     * The loop trims from the end: with the title plus three inflated children (4 in all), the
     * last two are removed, leaving the title and the first child.
     */
    @Override protected void onFinishInflate() { super.onFinishInflate();
        // Keep only the title view and the first inflated child
        while (getChildCount() > 2) removeViewAt(getChildCount() - 1);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
    public void setTitleColor(int color) { titleView.setTextColor(color); }

}
