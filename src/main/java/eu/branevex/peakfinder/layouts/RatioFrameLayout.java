/*
 * A frame layout that sizes itself from the space its parent offers. Each axis takes a percentage
 * either of its own available size or, when negative, of the other axis. It can also hold parent
 * view groups that are asked to stop intercepting touches while a gesture that started on this
 * view is in progress.
 */
package eu.branevex.peakfinder.layouts;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import eu.branevex.peakfinder.StyleAttrs;

import java.util.ArrayList;

public class RatioFrameLayout extends FrameLayout {

    private ArrayList<ViewGroup> parentViewGroups = new ArrayList<>();
    private int percentX = 50;
    private int percentY = 50;

    public RatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray aArr = getContext().obtainStyledAttributes(attrs, StyleAttrs.ratioFrameLayout);
        // Attributes 0 and 1 of StyleAttrs.ratioFrameLayout are read as floats and truncated to
        // int, so 33.9 becomes 33; both default to 50.
        percentX = (int) aArr.getFloat(0, percentX);
        percentY = (int) aArr.getFloat(1, percentY);
        aArr.recycle();
        init();
    }

    private void init() {
    }

    public void addParentViewGroup(ViewGroup parentViewGroup) {
        parentViewGroups.add(parentViewGroup);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {
            // On ACTION_DOWN each registered parent is asked not to intercept, and on ACTION_UP
            // that request is lifted. The event is then dispatched normally in every case.
            case MotionEvent.ACTION_DOWN: {
                for (ViewGroup vg : parentViewGroups) {
                    vg.requestDisallowInterceptTouchEvent(true);
                }
            }
            break;
            case MotionEvent.ACTION_UP: {
                for (ViewGroup vg : parentViewGroups) {
                    vg.requestDisallowInterceptTouchEvent(false);
                }
            }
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
        int heightAvailable = View.MeasureSpec.getSize(heightMeasureSpec);
        int widthAvailable = View.MeasureSpec.getSize(widthMeasureSpec);

        //noinspection unused
        int modeH = View.MeasureSpec.getMode(heightMeasureSpec);
        //noinspection unused
        int modeW = View.MeasureSpec.getMode(widthMeasureSpec);

        int nextWidth = widthAvailable;
        int nextHeight = heightAvailable;

        double ratioH = percentX / 100.0;
        double ratioV = percentY / 100.0;

        if (percentX != 0) {
            if (percentX > 0) {
                nextWidth = (int) (widthAvailable * ratioH);
            } else {
                nextWidth = 0;
            }
        }
        if (percentY != 0) {
            if (percentY > 0) {
                nextHeight = (int) (heightAvailable * ratioV);
            } else {
                nextHeight = 0;
            }
        }

        // a negative percentage is taken relative to the other dimension
        if (percentX < 0) {
            nextWidth = (int) (nextHeight * Math.abs(ratioH));
        }
        if (percentY < 0) {
            nextHeight = (int) (nextWidth * Math.abs(ratioV));
        }

        setMeasuredDimension(nextWidth, nextHeight);
        // Children are measured against the computed size with EXACTLY specs, so they fit the
        // ratio box rather than the parent's full space.
        super.onMeasure(
                View.MeasureSpec.makeMeasureSpec(nextWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(nextHeight, View.MeasureSpec.EXACTLY));
    }

    public void setPercentX(int percentX) {
        this.percentX = percentX;
    }

    public void setPercentY(int percentY) {
        this.percentY = percentY;
    }
}
