/*
 * A placeholder panel that shows an icon centered above a text label on a background drawable.
 * Both constructors call initViews to build a vertical LinearLayout holding the icon and label,
 * then override the default icon and text from resource ids or styled attributes. The icon and
 * text sizes are fields, because initViews reads them when it builds the children.
 */
package eu.branevex.peakfinder.layouts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.StyleAttrs;
import eu.branevex.peakfinder.util.DensityUtils;

public class NoDataCont extends FrameLayout {

    /**
     * Field initializers run after the FrameLayout constructor, so getContext is already available
     * here.
     */
    private int           iconSize                  = DensityUtils.dpToPx(getContext(), 40.0);
    /**
     * Held in pixels, which is why initViews applies it with COMPLEX_UNIT_PX.
     */
    private float         textSize                  = DensityUtils.spToPx(getContext(), 14.0);

    private LinearLayout  container;
    private ImageView     icon;
    private TextView      label;

    public NoDataCont(Context context, int iconId, int titleId) {
        super(context);

        initViews();
        setIcon(iconId);
        setText(titleId);
    }

    public NoDataCont(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Icon and text come from indices 0 and 2. Their sizes at indices 1 and 3 fall back to the
        // field defaults.
        TypedArray a = getContext().obtainStyledAttributes(attrs, StyleAttrs.NO_DATA_CONT);
        Drawable iconDrawable = a.getDrawable(0);
        // The sizes must be read before initViews, which applies them when it creates the icon and
        // label.
        iconSize = (int) a.getDimension(1, iconSize);
        String mainText = a.getString(2);
        textSize = a.getDimension(3, textSize);
        a.recycle();

        initViews();

        // A missing icon or text attribute leaves the default icon and the No_data string set by
        // initViews.
        if (iconDrawable != null)
            icon.setImageDrawable(iconDrawable);
        if (mainText != null)
            label.setText(mainText);
    }

    /**
     * Sets a default icon and text, so the panel shows something even when no icon or text is
     * supplied.
     */
    private void          initViews() {
        setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.info_block_bgr, null));

        container = new LinearLayout(getContext());
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);
        super.addView(container);

        icon = new ImageView(getContext());
        icon.setLayoutParams(new ViewGroup.LayoutParams(iconSize, iconSize));
        icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.records_ico, null));
        // Tints whatever drawable is set later too, since the color filter stays on the ImageView.
        icon.setColorFilter(getResources().getColor(R.color.dkGray));
        container.addView(icon);

        label = new TextView(getContext());
        LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelLp.topMargin = DensityUtils.dpToPx(getContext(), 10.0);
        label.setLayoutParams(labelLp);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        label.setTextColor(getResources().getColor(R.color.dkGray));
        label.setText(getResources().getString(R.string.No_data));
        container.addView(label);
    }

    @Override
    protected void        onFinishInflate() {
        super.onFinishInflate();

        int children = getChildCount();
        Log.d("", "");
    }

    public void           setIcon(int iconId) {
        icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), iconId, null));
    }

    public void           setIcon(Drawable iconDrawable) {
        icon.setImageDrawable(iconDrawable);
    }

    /**
     * Replaces the icon's layout params with a fresh square of the given pixel size.
     */
    public void           setIconSize(int s) {
        iconSize = s;
        icon.setLayoutParams(new ViewGroup.LayoutParams(iconSize, iconSize));
    }

    public void           setText(int titleId) {
        label.setText(getResources().getString(titleId));
    }

    public void           setText(String title) {
        label.setText(title);
    }

    /**
     * The one-argument TextView.setTextSize treats the value as sp.
     */
    public void           setTextSize(float sp) {
        textSize = sp;
        label.setTextSize(textSize);
    }

}
