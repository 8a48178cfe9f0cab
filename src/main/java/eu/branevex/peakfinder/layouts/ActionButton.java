/*
 * Custom frame layout that inflates an icon-and-label layout and fills it from two styled
 * attributes: a drawable at index 0 and a string at index 1 of StyleAttrs.ActionButton. initViews
 * applies default content first, so the attributes, read before inflation but applied after it,
 * override those defaults only when present.
 */
package eu.branevex.peakfinder.layouts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.StyleAttrs;

public class ActionButton extends FrameLayout {

    private TextView nameView;
    private ImageView iconView;

    public ActionButton(Context context, AttributeSet attributeSet){
        super(context, attributeSet);

        TypedArray a = getContext().obtainStyledAttributes(
                attributeSet, StyleAttrs.ActionButton
        );

        Drawable icon_ = a.getDrawable(
                0
        );

        String text_ = a.getString(
                1
        );

        // Both values are read out before the TypedArray is recycled, since it must not be used
        // afterwards.
        a.recycle();

        initViews();

        if(icon_ != null){
            iconView.setImageDrawable(icon_);
        }

        // Empty or whitespace-only text keeps the default label.
        if(text_ != null && text_.trim().length() > 0){
            nameView.setText(text_);
        }

    }

    private void initViews(){

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View v = inflater.inflate(R.layout.action_button, this, false);
        addView(v);

        iconView = v.findViewById(R.id.abIcon);
        nameView = v.findViewById(R.id.abName);

        // The layout editor gets an empty placeholder; at runtime the defaults are the record icon
        // and "Action".
        if (isInEditMode()) {
            iconView.setImageDrawable(getResources().getDrawable(R.drawable.none));
            nameView.setText("");
        } else {
            // in runtime mode
            iconView.setImageDrawable(getResources().getDrawable(R.drawable.record_ico));
            nameView.setText("Action");
        }
    }

}
