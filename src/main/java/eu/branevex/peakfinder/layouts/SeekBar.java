/*
 * Seek bar that replaces its track and thumb with drawn shapes: a light grey rounded bar and a 21
 * dp circle, set up in the constructor with progress reset to 0.
 */
package eu.branevex.peakfinder.layouts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.util.DensityUtils;

public class SeekBar extends AppCompatSeekBar {

    public SeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyStyle();
    }

    private void applyStyle() {
        setProgressDrawable(Color.LTGRAY);
        setThumbColors(getResources().getColor(R.color.colorAccent), Color.WHITE);
        setProgress(0);
    }

    /**
     * Builds a single rounded rectangle, not a layer list, to serve as the whole progress
     * drawable. Its eight radii are x and y for each of the four corners, each 5 dp, and it has a
     * fully transparent 3 px stroke.
     */
    public void setProgressDrawable(int color) {
        int     progressHeightInDp      = 5;
        int     borderRadius            = DensityUtils.dpToPx(getContext(), progressHeightInDp);
        Drawable progressBar            = new GradientDrawable();

        ((GradientDrawable) progressBar).setShape(GradientDrawable.RECTANGLE);
        ((GradientDrawable) progressBar).setCornerRadii(new float[] {
            borderRadius, borderRadius,
            borderRadius, borderRadius,
            borderRadius, borderRadius,
            borderRadius, borderRadius
        });
        ((GradientDrawable) progressBar).setColor(color);
        ((GradientDrawable) progressBar).setStroke(3, 0x00000000);

        setProgressDrawable(progressBar);
    }

    /**
     * The ring and the fill share one colour, so the thumb is a solid 21 dp circle.
     */
    public void setThumb(int color) {
        int         diameter    = DensityUtils.dpToPx(getContext(), 21);
        GradientDrawable shape    = new GradientDrawable();

        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(color);
        shape.setStroke(DensityUtils.dpToPx(getContext(), 2), color);
        shape.setSize(diameter, diameter);
        setThumb(shape);
    }

    /**
     * innerColor paints the 2 dp ring and outerColor the fill, so the default style is a white
     * circle with an accent-coloured ring.
     */
    public void setThumbColors(int innerColor, int outerColor) {
        int         diameter    = DensityUtils.dpToPx(getContext(), 21);
        GradientDrawable shape    = new GradientDrawable();

        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(outerColor);
        shape.setStroke(DensityUtils.dpToPx(getContext(), 2), innerColor);
        shape.setSize(diameter, diameter);
        setThumb(shape);
    }
}
