/*
 * An image view that shows the flag drawable for a country code and keeps a 3:2 width-to-height
 * ratio when only one side is fixed in its layout params.
 */
package eu.branevex.peakfinder.layouts;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.StyleAttrs;

public class FlagView extends RoundedImageView
{


    public FlagView(Context context)
    {
        super(context);
        init();
    }

    public FlagView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray a = getContext().obtainStyledAttributes(attrs, StyleAttrs.FlagView);
        // Country code from attribute index 0 of the FlagView styleable; it may be null, which
        // setCountryFlag turns into an empty string.
        String countryCode = a.getString(0);
        a.recycle();

        this.setCountryFlag(countryCode);
        init();
    }


    private void init()
    {
        this.setAdjustViewBounds(true);
        // With centre crop, a flag whose proportions differ from the measured box is cropped to
        // fill it.
        this.setScaleType(ScaleType.CENTER_CROP);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getSize(heightMeasureSpec);

        ViewGroup.LayoutParams lp = this.getLayoutParams();

        // A fixed width with a non-fixed height gives height = width * 2 / 3, e.g. 90 px gives 60
        // px. A fixed height with a non-fixed width gives width = height * 3 / 2, e.g. 20 px gives
        // 30 px. Otherwise the spec sizes are used unchanged, and the result goes to super as
        // EXACTLY specs.
        if (lp.width >= 0 && lp.height < 0)
        {
            heightSize = (int)((widthSize * 2) / 3.0);
        }
        else if (lp.height >= 0 && lp.width < 0)
        {
            widthSize = (int)((heightSize * 3) / 2.0);
        }


        this.setMeasuredDimension(widthSize, heightSize);
        super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
    }



    public void setCountryFlag(String countryCode)
    {
        if (countryCode == null)
            countryCode = "";

        this.setImageDrawable(MainActivity.getFlagDrawable(getContext(), countryCode));
    }
}
