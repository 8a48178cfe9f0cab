/*
 * Shows a single centred text label on a background drawable, built in code and given text from
 * either a constructor argument or an XML attribute. getText and setText read and write that
 * label.
 */
package com.sollanex.layouts;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.StyleAttrs;
import eu.branevex.peakfinder.utils.DensityUtils;

import java.util.Objects;

public class InfoBlock extends FrameLayout {

    public TextView label;

    /**
     * Code path: fills its parent and shows the given content.
     */
    public InfoBlock(Context context, String content) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        buildViews();
        label.setText(content);
    }

    public InfoBlock(Context context, AttributeSet attrs) {
        super(context, attrs);
        buildViews();

        TypedArray a = context.obtainStyledAttributes(attrs, StyleAttrs.InfoBlock);
        String title = a.getString(0);
        a.recycle();

        // An empty string keeps the label blank; a missing attribute passes null, which TextView
        // shows as empty text.
        if (Objects.equals(title, "")) {
            // skip
        } else {
            label.setText(title);
        }
    }

    private void buildViews() {
        setBackground(getResources().getDrawable(R.drawable.info_block_bgr));

        // Inner padding of 5dp around the text and a 10dp margin keep it clear of the background
        // edge.
        int axisLabelPadding = DensityUtils.dpToPx(getContext(), 5.0);
        int padding = DensityUtils.dpToPx(getContext(), 10.0);

        label = new TextView(getContext());
        LayoutParams lparams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lparams.gravity = Gravity.CENTER;
        lparams.setMargins(padding, padding, padding, padding);
        label.setLayoutParams(lparams);
        label.setText("");
        label.setTextColor(getResources().getColor(R.color.textColor));
        label.setGravity(Gravity.CENTER);
        label.setPadding(axisLabelPadding, axisLabelPadding, axisLabelPadding, axisLabelPadding);
        addView(label);
    }

    public String getText() {
        return label.getText().toString();
    }

    public void setText(String text) {
        label.setText(text);
    }
}
