/*
 * Sizes itself as a percentage of the space its parent offers, or of its own other side, and
 * measures children to that exact size. It also keeps a list of ancestor view groups that it stops
 * from intercepting touches while a gesture is in progress here.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import eu.branevex.peakfinder.R;

import java.util.ArrayList;

public class RatioFrameLayout extends FrameLayout {

    private int percentX = 50;
    private int percentY = 50;
    private ArrayList<ViewGroup> parentViewGroups = new ArrayList<>();

    public RatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Both percentages are read as floats from the styleable and truncated to int, keeping 50
        // when an attribute is missing.
        final TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.RatioFrameLayout);
        percentX = (int) styledAttributes.getFloat(0, percentX);
        percentY = (int) styledAttributes.getFloat(1, percentY);
        styledAttributes.recycle();

        init();
    }

    private void init() {
    }

    public void addParentViewGroup(ViewGroup viewGroup) {
        parentViewGroups.add(viewGroup);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On down every registered ancestor is asked not to intercept, so a scrolling parent does
        // not take over the gesture; on up they are released again.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                for (ViewGroup vg : parentViewGroups)
                    vg.requestDisallowInterceptTouchEvent(false);
                break;
            case MotionEvent.ACTION_DOWN:
                for (ViewGroup vg : parentViewGroups)
                    vg.requestDisallowInterceptTouchEvent(true);
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    public ArrayList<ViewGroup> getParentViewGroupsToDisallow() {
        return parentViewGroups;
    }

    public int getPercentX() {
        return percentX;
    }

    public int getPercentY() {
        return percentY;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        MeasureSpec.getMode(widthMeasureSpec);
        MeasureSpec.getMode(heightMeasureSpec);

        double percentXDouble = (double) percentX / 100;
        double percentYDouble = (double) percentY / 100;

        // Zero keeps the full offered size; a positive value scales it, e.g. percentX 50 with 1000
        // px offered gives 500.
        if (percentX != 0) {
            if (percentX > 0) {
                width = (int) (width * percentXDouble);
            } else {
                width = 0;
            }
        }
        if (percentY != 0) {
            if (percentY > 0) {
                height = (int) (height * percentYDouble);
            } else {
                height = 0;
            }
        }
        // A negative percentage sizes this side relative to the other side
        if (percentX < 0) {
            // E.g. percentX -150 with a height of 400 gives a width of 600; if both are negative,
            // the first pass zeroes height, so both sides end at 0.
            width = (int) (height * Math.abs(percentXDouble));
        }
        if (percentY < 0) {
            height = (int) (width * Math.abs(percentYDouble));
        }

        // Children are then measured with EXACTLY specs of the computed size, so they fill exactly
        // this box.
        setMeasuredDimension(width, height);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /**
     * Stored only; it takes effect on the next measure pass.
     */
    public void setPercentX(int percentX) {
        this.percentX = percentX;
    }

    public void setPercentY(int percentY) {
        this.percentY = percentY;
    }

}
