/*
 * Displays a privacy setting as a horizontal row of a tinted icon and a single-line label, both
 * sized from the textSize attribute. The constructor reads that size before init builds the
 * children, because the margin and icon size are derived from it. setPrivacy then swaps the
 * drawable, tint, text and text colour for the chosen value.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.model.Privacy;
import eu.branevex.peakfinder.session.DisplayUtils;

public class PrivacyRowSimple extends LinearLayoutCompat {

    public ImageView icon;
    public TextView label;
    /**
     * A default of 14 dp in pixels, used when the attribute is not given.
     */
    private float textSize = DisplayUtils.dpToPx(getContext(), 14.0);

    public PrivacyRowSimple(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only textSize is requested, so it sits at index 0; a failed read is logged and the
        // default is kept.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textSize});
        try {
            textSize = typedArray.getDimension(0, textSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
        typedArray.recycle();

        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // Example: a textSize of 42 px gives a 16 px margin on each side and a 46 px square icon.
        int margin = (int) (textSize * .4);
        int iconSize = (int) (textSize * 1.1);

        icon = new ImageView(getContext());
        LinearLayoutCompat.LayoutParams lp = new LinearLayoutCompat.LayoutParams(iconSize, iconSize);
        lp.setMargins(margin, margin, margin, margin);
        icon.setLayoutParams(lp);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        icon.setImageDrawable(getResources().getDrawable(R.drawable.privacy_public_ico));

        addView(icon);

        label = new TextView(getContext());
        label.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Long labels stay on one line and are cut with an ellipsis at the end.
        label.setLines(1);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setText(getContext().getString(R.string.Text));
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        addView(label);

        // Random preview in the layout editor
        if (this.isInEditMode()) {
            // index is 0, 1 or 2, so the preview shows public, local or friends.
            int index = (int) (Math.random() * 3);
            Privacy privacy = index == 0 ? Privacy.PUBLIC : index == 1 ? Privacy.LOCAL : index == 2 ? Privacy.FRIENDS : Privacy.PRIVATE;
            setPrivacy(privacy);
        }
    }

    /**
     * Local and friends share the icon and blue tint and differ only in the label text. Any other
     * value, including null, clears the icon and text and restores the default text colour, taken
     * from a new TextView.
     */
    public void setPrivacy(Privacy privacy) {
        if (privacy == Privacy.PUBLIC) {
            icon.setImageDrawable(getResources().getDrawable(R.drawable.privacy_public_ico));
            icon.setColorFilter(getResources().getColor(R.color.green));
            label.setText(getContext().getString(R.string.privacy_Public));
            label.setTextColor(getResources().getColor(R.color.green));
        } else if (privacy == Privacy.LOCAL) {
            icon.setImageDrawable(getResources().getDrawable(R.drawable.privacy_public_ico));
            icon.setColorFilter(getResources().getColor(R.color.blue));
            label.setText(getContext().getString(R.string.privacy_Local));
            label.setTextColor(getResources().getColor(R.color.blue));
        } else if (privacy == Privacy.FRIENDS) {
            icon.setImageDrawable(getResources().getDrawable(R.drawable.privacy_public_ico));
            icon.setColorFilter(getResources().getColor(R.color.blue));
            label.setText(getContext().getString(R.string.privacy_Friends));
            label.setTextColor(getResources().getColor(R.color.blue));
        } else if (privacy == Privacy.PRIVATE) {
            icon.setImageDrawable(getResources().getDrawable(R.drawable.privacy_private_ico));
            icon.setColorFilter(getResources().getColor(R.color.redBright));
            label.setText(getContext().getString(R.string.privacy_Private));
            label.setTextColor(getResources().getColor(R.color.redBright));
        } else {
            icon.setImageDrawable(null);
            icon.setColorFilter(null);
            label.setText("");
            label.setTextColor(new TextView(getContext()).getCurrentTextColor());
        }
    }
}
