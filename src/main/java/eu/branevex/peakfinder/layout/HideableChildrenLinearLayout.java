package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

/**
 * Extension of LinearLayout with 2 children where a click on the first child toggles the
 * visibility of the second child.
 */
public class HideableChildrenLinearLayout extends LinearLayout {

    // Private variables
    private View firstChild, secondChild;
    /**
     * Fires only from setSecondChildVisible, and only when the visibility actually changes.
     */
    private VisibilityChangeListener listener;

    public HideableChildrenLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
    }

    public boolean isSecondChildVisible() {
        if (secondChild == null) {
            return false;
        } else {
            return secondChild.getVisibility() == VISIBLE;
        }
    }

    public void setSecondChildVisible(boolean shouldBeVisible) {
        // Before the first layout pass the second child is looked up directly.
        if (secondChild == null) {
            if (getChildCount() < 2) return;
            secondChild = getChildAt(1);
        }
        if (shouldBeVisible == isSecondChildVisible()) return;

        // Hidden means GONE, so the second child takes no space.
        secondChild.setVisibility(shouldBeVisible ? VISIBLE : GONE);
        if (listener != null) {
            listener.onVisibilityChanged(shouldBeVisible);
        }
    }

    public VisibilityChangeListener getOnChildrenVisibilityChangeListener() {
        return listener;
    }

    public void setOnChildrenVisibilityChangeListener(VisibilityChangeListener listener) {
        this.listener = listener;
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // If there are less than 2 children don't do anything
        if (getChildCount() < 2) {
            return;
        }

        // Only two children are kept, remove all the ones after them
        while (getChildCount() > 2) {
            // Runs on every layout pass, so any child added past the second is removed again.
            removeViewAt(getChildCount() - 1);
        }

        // Get each child
        firstChild = getChildAt(0);
        secondChild = getChildAt(1);

        // Add an onClick listener to the first child
        firstChild.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Determine what we want to set based on what the visibility is
                boolean setToBeVisible = false;
                if (secondChild == null) return;
                if (secondChild.getVisibility() != VISIBLE) {
                    setToBeVisible = true;
                }

                // Set the visibility
                setSecondChildVisible(setToBeVisible);
            }
        });


    }

    public interface VisibilityChangeListener {
        void onVisibilityChanged(boolean isVisible);
    }
}
