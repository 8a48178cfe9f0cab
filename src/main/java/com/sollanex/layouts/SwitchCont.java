/*
 * Pairs a SwitchRow with a content frame below it that shows only while the switch is on. The
 * row's switch listener toggles the frame and forwards the change to an optional outside listener.
 * XML supplies the title, description, checked and enabled state, and one declared child is moved
 * into the frame after inflation.
 */
package com.sollanex.layouts;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import eu.branevex.peakfinder.StyleAttrs;

public class SwitchCont extends LinearLayout {

    public SwitchRow row;
    public FrameLayout contentContainer;

    private CompoundButton.OnCheckedChangeListener checkedListener;

    public SwitchCont(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Built first so the row exists for the setters below.
        buildViews();

        // Indices: 3 is the title, 1 the description, 0 checked (default true) and 2 enabled
        // (default true).
        TypedArray ta = context.obtainStyledAttributes(attrs, StyleAttrs.SWITCH_CONT, 0, 0);
        String title = ta.getString(3);
        String description = ta.getString(1);
        boolean checked = ta.getBoolean(0, true);
        boolean enabled = ta.getBoolean(2, true);
        ta.recycle();

        setTitle(title);
        setDescription(description);
        // Checked is applied before enabled because SwitchRow.setChecked ignores calls while its
        // switch is disabled.
        setChecked(checked);
        setEnabled(enabled);
        // setChecked fires no callback when the switch already holds that state, so the frame is
        // hidden directly.
        if (!checked) contentContainer.setVisibility(GONE);
    }

    private void buildViews() {
        setOrientation(VERTICAL);

        // The one-argument SwitchRow constructor reads no attributes; this class sets the texts
        // and state itself.
        row = new SwitchRow(getContext());
        row.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(row);

        contentContainer = new FrameLayout(getContext());
        contentContainer.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(contentContainer);

        row.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                contentContainer.setVisibility(isChecked ? VISIBLE : GONE);

                // Forwarded after the frame visibility changes; null until
                // setOnCheckedChangeListener is called.
                if (checkedListener != null) checkedListener.onCheckedChanged(buttonView, isChecked);
            }
        });
    }

    private void setTitle(String title) {
        row.titleView.setText(title);
    }

    public boolean isChecked() {
        return row.isChecked();
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();

        // Keep at most one inflated view besides the switch row and the content frame
        while (getChildCount() > 3) removeViewAt(getChildCount() - 1);
        // Children 0 and 1 are the row and the frame; after the trim, a third child is the one
        // inflated view, which becomes the frame's content.
        if (getChildCount() > 2) {
            // Move the inflated view into the content frame
            View v = getChildAt(getChildCount() - 1);
            removeView(v);
            contentContainer.addView(v);
        }
    }

    public void setChecked(boolean checked) {
        row.setChecked(checked);
    }
    public void setContView(View view) {
        contentContainer.removeAllViews();
        contentContainer.addView(view);
    }
    public void setDescription(String description) {
        row.setDescription(description);
    }
    /**
     * Enables both the switch and this container; passing false also turns later setChecked calls
     * into no-ops.
     */
    @Override public void setEnabled(boolean enabled) {
        row.setEnabled(enabled);
        super.setEnabled(enabled);
    }
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener l) {
        checkedListener = l;
    }

}
