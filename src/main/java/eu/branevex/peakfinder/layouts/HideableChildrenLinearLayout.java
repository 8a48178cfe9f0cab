package eu.branevex.peakfinder.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class HideableChildrenLinearLayout extends LinearLayout {

    private View header;
    private View content;
    private VisibilityChangeListener listener;

    public HideableChildrenLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
    }

    /**
     * @return true if the content child is visible
     */
    public boolean isExpanded() {
        // content is set in onLayout or setExpanded, so the view reports collapsed until then.
        if (content == null) {
            return false;
        }
        return content.getVisibility() == VISIBLE;
    }

    /**
     * Make the content child visible or invisible
     */
    public void setExpanded(boolean expand) {
        if (content == null) {
            if (getChildCount() < 2) {
                return;
            }
            content = getChildAt(1);
        }
        // The listener fires only on a real change.
        if (expand == isExpanded()) {
            return; // nothing to do
        }
        // GONE rather than INVISIBLE, so collapsed content takes no space.
        content.setVisibility(expand ? VISIBLE : GONE);
        if (listener != null) {
            listener.onVisibilityChanged(expand);
        }
    }

    public VisibilityChangeListener getOnChildrenVisibilityChangeListener() {
        return listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Needs a header and a content child; any further children are removed
        if (getChildCount() < 2) {
            return;
        }
        // Removing views during layout requests another layout pass, which then finds exactly two
        // children.
        while (getChildCount() > 2) {
            removeViewAt(getChildCount() - 1);
        }
        header = getChildAt(0);
        content = getChildAt(1);

        // The header's click listener is replaced on every layout pass, overriding any listener
        // set on it elsewhere.
        header.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setExpanded(!(content != null && content.getVisibility() == VISIBLE));
            }
        });
    }

    public void setOnChildrenVisibilityChangeListener(VisibilityChangeListener listener) {
        this.listener = listener;
    }

    public interface VisibilityChangeListener {
        public void onVisibilityChanged(boolean displayed);
    }

}
