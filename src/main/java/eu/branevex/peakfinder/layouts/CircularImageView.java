/*
 * Image view that forces itself square and fully round. onMeasure takes the smaller of the two
 * offered sizes as both dimensions and sets the corner radius to half of it. Example: offered 200
 * by 120, it measures 120 by 120 with radius 60. init sets the radius to 0 until the first
 * measure.
 */
package eu.branevex.peakfinder.layouts;

import android.content.Context;
import android.util.AttributeSet;

public class CircularImageView extends RoundedImageView {


    public CircularImageView(Context context){
        super(context);
        init();
    }

    public CircularImageView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
        init();
    }

    private void init(){

        setRadius(0);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Spec sizes are used whatever the mode, so a spec size of 0 in either direction gives a 0
        // by 0 view.
        int size = Math.min(width, height);

        setRadius(size/2.0);

        setMeasuredDimension(size, size);
    }


}
