/*
 * A FrameLayout that keeps the registered ancestor ViewGroups from intercepting touches for the
 * length of a gesture, so the gesture reaches its children. ACTION_DOWN turns off intercepting on
 * every registered parent and ACTION_UP turns it back on. Each event is then passed to the normal
 * dispatch.
 */
package eu.branevex.peakfinder.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class DisallowParentsInterceptFrameLayout extends FrameLayout
{
    /**
     * Filled through addParentToDisallow; duplicates are kept and simply get each request twice.
     */
    private ArrayList<ViewGroup> parentViewGroups = new ArrayList<>();

    public DisallowParentsInterceptFrameLayout(Context context)
    {
        super(context);
    }

    public DisallowParentsInterceptFrameLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }


    public void addParentToDisallow(ViewGroup parent)
    {
        parentViewGroups.add(parent);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        int action = ev.getAction();
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                // Disable parents touch for whole scope of screen tap
                for (ViewGroup pvg:parentViewGroups)
                    pvg.requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_UP:
                // Re-enable parent touch intercept
                for (ViewGroup pvg:parentViewGroups)
                    pvg.requestDisallowInterceptTouchEvent(false);
                break;
        }
        return super.dispatchTouchEvent(ev);
    }


    /**
     * Returns the list itself, so changes made through it affect which parents later gestures
     * block.
     */
    public ArrayList<ViewGroup> getParentViewGroupsToDisallow()
    {
        return parentViewGroups;
    }
}
