package app.location;

import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.ColorInt;

/**
 * Small view helpers: progress bar tint, list scroll checks for paging, view height, touch
 * feedback background and descendant bounds.
 */
public class ViewHelper {

    /**
     * Tints the spinner through a color filter on its indeterminate drawable, the filter that
     * MainActivity.resetProgressTint clears again.
     */
    public static void setProgressColor(ProgressBar progressBar, @ColorInt int color) {
        Drawable drawable = progressBar.getIndeterminateDrawable();
        if (drawable != null) {
            drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True when the laid-out list can scroll up or down, i.e. its rows do not fit in its height.
     * Callers use false to load the next page while the list does not fill the screen.
     */
    public static boolean canScroll(ListView listView) {
        return listView.canScrollList(1) || listView.canScrollList(-1);
    }

    /**
     * Height of all rows plus dividers and vertical padding. Rows that are laid out count with
     * their real height; rows beyond the laid-out ones count with the average laid-out row
     * height, so the value is exact whenever all rows fit.
     */
    public static int getContentHeight(ListView listView) {
        int height = listView.getPaddingTop() + listView.getPaddingBottom();
        ListAdapter adapter = listView.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        if (count == 0) {
            return height;
        }

        int childCount = listView.getChildCount();
        int rowsHeight = 0;
        for (int i = 0; i < childCount; i++) {
            rowsHeight += listView.getChildAt(i).getHeight();
        }
        if (childCount > 0 && count > childCount) {
            rowsHeight += (rowsHeight / childCount) * (count - childCount);
        }

        return height + rowsHeight + listView.getDividerHeight() * (count - 1);
    }

    /**
     * Sets the layout height in pixels or as ViewGroup.LayoutParams.MATCH_PARENT / WRAP_CONTENT.
     */
    public static void setHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        }
        params.height = height;
        view.setLayoutParams(params);
    }

    /**
     * Gives the view the theme's touch feedback background (selectableItemBackground). It does
     * not make the view clickable; a click listener set on it does that.
     */
    public static void applyClickEffect(View view) {
        TypedValue outValue = new TypedValue();
        if (view.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)) {
            view.setBackgroundResource(outValue.resourceId);
        }
    }

    /**
     * True when the view lies somewhere below the ancestor (the ancestor itself excluded).
     */
    public static boolean isDescendant(View view, View ancestor) {
        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent == ancestor) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    /**
     * Writes the view's bounds, in the ancestor's coordinates, into outRect (scroll offsets of
     * the views in between are taken into account).
     */
    public static void getBoundsInAncestor(View view, View ancestor, Rect outRect) {
        outRect.set(0, 0, view.getWidth(), view.getHeight());
        View current = view;
        while (current != ancestor) {
            outRect.offset(current.getLeft(), current.getTop());
            ViewParent parent = current.getParent();
            if (!(parent instanceof View)) {
                break;
            }
            current = (View) parent;
            outRect.offset(-current.getScrollX(), -current.getScrollY());
        }
    }
}
