/*
 * Keeps registered ancestor view groups from intercepting a touch gesture that starts inside this
 * layout. A down event asks each of them not to intercept, an up event lets them intercept again,
 * and every event is then dispatched normally.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class DisallowParentsInterceptFrameLayout extends FrameLayout {

    /**
     * These are the parents to block, in the order they were added. Duplicates are kept.
     */
    private ArrayList<ViewGroup> parentViewGroups = new ArrayList<>();

    public DisallowParentsInterceptFrameLayout(Context context) {
        super(context);
    }
    public DisallowParentsInterceptFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addParentViewGroup(ViewGroup viewGroup) {
        parentViewGroups.add(viewGroup);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
            for (ViewGroup viewGroup : parentViewGroups) {
                viewGroup.requestDisallowInterceptTouchEvent(true);
            }
            break;
        case MotionEvent.ACTION_UP:
            for (ViewGroup viewGroup : parentViewGroups) {
                viewGroup.requestDisallowInterceptTouchEvent(false);
            }
        }
        // The event is always passed on, so children still receive it after the parents have been
        // updated.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns the live list, so changes a caller makes to it change which parents are blocked.
     */
    public  ArrayList<ViewGroup> getParentViewGroupsToDisallow() {
        return parentViewGroups;
    }
}
