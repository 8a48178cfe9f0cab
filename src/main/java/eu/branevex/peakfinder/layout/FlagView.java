/*
 * Shows a country flag, loaded by code through MainActivity.loadFlagDrawable, in a rounded image
 * view cropped to fill. When only one side is fixed, it keeps a 3:2 width-to-height shape.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.sollanex.layout.RoundedImageView;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.MainActivity;

public class FlagView extends RoundedImageView {
    /**
     * Width divided by height.
     */
    private double aspectRatio = 1.5;
    private String countryCode = "sk";

    public FlagView(Context context) {
        super(context);
        init();
    }

    public FlagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Index 0 of R.styleable.FlagView holds the flag code, and the TypedArray is recycled
        // right after it is read.
        TypedArray custom = getContext().obtainStyledAttributes(attrs, R.styleable.FlagView);
        String flagCode = custom.getString(0);
        custom.recycle();
        setCountryFlag(flagCode);
        init();
    }

    private void init() {
        setAdjustViewBounds(true);
        setScaleType(ScaleType.CENTER_CROP);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        ViewGroup.LayoutParams lp = getLayoutParams();
        // A non-negative layout size is an exact dimension, while MATCH_PARENT and WRAP_CONTENT
        // are negative. A fixed width of 90 gives height 60, and a fixed height of 60 gives width
        // 90. Otherwise both spec sizes are used as given.
        if (lp.width >= 0 && lp.height < 0) {
            heightSize = (int)(widthSize / aspectRatio);
        } else if (lp.height >= 0 && lp.width < 0) {
            widthSize = (int)(heightSize * aspectRatio);
        }
        setMeasuredDimension(widthSize, heightSize);
    }

    public void setCountryFlag(String cc) {
        // A missing attribute or a null code becomes an empty code before loading.
        if (cc == null) {
            cc = "";
        }
        countryCode = cc;
        setImageDrawable(MainActivity.loadFlagDrawable(getContext(), cc));
    }
}
