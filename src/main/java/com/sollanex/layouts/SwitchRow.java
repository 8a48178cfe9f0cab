/*
 * A row with a title, an optional description and a SwitchCompat, inflated from a layout, where a
 * tap anywhere on the row toggles the switch. onInterceptTouchEvent keeps every touch at the row,
 * and performClick passes the click on to the switch when it is enabled.
 */
package com.sollanex.layouts;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import shared.ui.util.ViewUtils;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.StyleAttrs;

public class SwitchRow extends FrameLayout {

    public TextView titleView;
    public TextView descriptionView;
    public SwitchCompat switchView;

    public SwitchRow(Context context, AttributeSet attrs) {
        super(context, attrs);

        buildViews();

        // Same indices as SwitchCont: 3 is the title, 1 the description, 0 checked and 2 enabled.
        TypedArray ta = context.obtainStyledAttributes(attrs, StyleAttrs.SWITCH_ROW, 0, 0);
        String title = ta.getString(3);
        String description = ta.getString(1);
        boolean checked = ta.getBoolean(0, true);
        boolean enabled = ta.getBoolean(2, true);
        ta.recycle();

        titleView.setText(title);
        setDescription(description);
        // The switch is set directly, before setEnabled, so a disabled row can still start
        // checked.
        switchView.setChecked(checked);
        setEnabled(enabled);
    }
    /**
     * Builds the views only; the text and state come from the caller.
     */
    public SwitchRow(Context context) {
        super(context);
        buildViews();
    }

    private void buildViews() {
        View inView = LayoutInflater.from(getContext()).inflate(R.layout.switch_row, this, false);
        addView(inView);

        titleView = (TextView) inView.findViewById(R.id.title);
        descriptionView = (TextView) inView.findViewById(R.id.description);
        switchView = (SwitchCompat) inView.findViewById(R.id.sw);

        ViewUtils.setUp(this);

        // Empty listener that makes the row clickable
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    public boolean isChecked() {
        return switchView.isChecked();
    }

    /**
     * Claiming every touch keeps the switch and texts from handling it, so the row's own click
     * runs instead.
     */
    @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override public boolean performClick() {
        // A disabled switch is not toggled, but the row's click still goes ahead.
        if (!switchView.isEnabled()) return super.performClick();
        switchView.performClick();
        return super.performClick();
    }

    public void setChecked(boolean checked) {
        // Ignored while the switch is disabled, whether the call comes from other code or from
        // SwitchCont.
        if (!switchView.isEnabled()) return;
        switchView.setChecked(checked);
    }

    public void setDescription(String s) {
        // Trimmed first, so whitespace-only text counts as empty and hides the description.
        if (s != null) s = s.trim();
        if (s == null || s.length() == 0) {
            descriptionView.setVisibility(GONE);
            descriptionView.setText("");
        } else {
            descriptionView.setVisibility(VISIBLE);
            descriptionView.setText(s);
        }
    }

    /**
     * Only the switch changes state; super is not called, so the row itself stays enabled and
     * clickable.
     */
    @Override public void setEnabled(boolean enabled) {
        switchView.setEnabled(enabled);
    }

    public  void setTitle(String title) { titleView.setText(title); }
}
