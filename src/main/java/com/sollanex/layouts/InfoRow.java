/*
 * Builds a colour-coded message row from an inflated layout. The constructor reads the removable
 * flag, the message and the severity from XML attributes. setMessage then picks an icon and a
 * colour for each severity and applies that colour to the background, icon, text and remove
 * button. Tapping the remove button detaches the whole row from whatever ViewGroup holds it.
 */
package com.sollanex.layouts;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import shared.ui.util.ColorUtils;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.StyleAttrs;

public class InfoRow extends FrameLayout {

    public enum Severity {
        INFO(0),
        WARN(1),
        ERROR(2);

        /**
         * Any level without a matching constant, such as 5 or -1, falls back to INFO instead of
         * failing.
         */
        public static Severity fromLevel(int l) {
            for (Severity i : Severity.values()) {
                if (i.level == l) return i;
            }
            return INFO;
        } public int level = 0; Severity(int l) { level = l; }
    } private Severity severity = Severity.INFO;

    public ImageView icon;
    public TextView text;
    public ImageView removeButton;

    public InfoRow(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes are read by index into StyleAttrs.INFO_ROW: 0 is removable, 1 is the message
        // and 2 is the severity level, which defaults to the level of the field's INFO value, 0.
        TypedArray ta = getContext().obtainStyledAttributes(attrs, StyleAttrs.INFO_ROW);
        int tvSeverityLevel = ta.getInt(2, severity.level);
        String tvMessage = ta.getString(1);
        boolean tvIsRemovable = ta.getBoolean(0, false);
        ta.recycle();

        // The views must exist before setRemovable and setMessage run, since both use the child
        // views; the attribute message therefore replaces any edit-mode placeholder set inside
        // buildViews.
        buildViews();
        setRemovable(tvIsRemovable);
        setMessage(Severity.fromLevel(tvSeverityLevel), tvMessage);
    }

    private void buildViews() {
        // Inflated without attaching, so the explicit MATCH_PARENT params are set before addView.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.info_row, this, false);
        v.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(v);

        icon = (ImageView) v.findViewById(R.id.irIcon);
        text = (TextView) v.findViewById(R.id.irText);
        removeButton = (ImageView) v.findViewById(R.id.irRemoveSelf);

        // Removes this whole row, not just the button, and does nothing when the parent is not a
        // ViewGroup.
        removeButton.setOnClickListener(new OnClickListener() { @Override public void onClick(View _v) {
            if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(InfoRow.this);
        }});

        if (isInEditMode()) {
            setMessage(Severity.INFO, getContext().getString(R.string.Text));
        }
    }

    public void setMessage(Severity severity, String message) {
        // A null severity matches no branch, which leaves R.color.dkrGray and the current icon in
        // place.
        int col = getResources().getColor(R.color.dkrGray);
        if (severity == Severity.INFO) {
            col = getResources().getColor(R.color.info);
            icon.setImageDrawable(getResources().getDrawable(R.drawable.info_circle_ico));
        } else if (severity == Severity.WARN) {
            col = getResources().getColor(R.color.warn);
            icon.setImageDrawable(getResources().getDrawable(R.drawable.warning_triangle_ico));
        } else if (severity == Severity.ERROR) {
            col = getResources().getColor(R.color.error);
            icon.setImageDrawable(getResources().getDrawable(R.drawable.error_circle_ico));
        }
        // The background gets the same colour with alpha 40 via ColorUtils.withAlpha; the severity
        // passed in is not stored in the field.
        setBackgroundColor(ColorUtils.withAlpha(col, 40));
        icon.setColorFilter(col);
        text.setTextColor(col);
        text.setText(message);
        removeButton.setColorFilter(col);
    }

    public void setRemovable(boolean isRemovable) {
        // GONE rather than INVISIBLE, so a hidden button frees its space.
        removeButton.setVisibility(isRemovable ? VISIBLE : GONE);
    }

}
