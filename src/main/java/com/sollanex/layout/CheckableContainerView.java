/*
 * Wraps one content view beside a round status icon that shows whether the container is checked,
 * implementing Checkable through the view's selected state. The icon is created first in the
 * constructor and always sits at child index 0. The overridden removal methods refuse to remove
 * it, so swapping content keeps it. onMeasure gives the content the width left beside the icon.
 * onLayout then places the content at the left and the icon at the right, both centred vertically.
 */
package com.sollanex.layout;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import app.location.DisplayUnits;

import eu.branevex.peakfinder.R;

import java.util.Objects;

public class CheckableContainerView extends ViewGroup implements Checkable {

    /**
     * Pixel sizes are worked out once, from the context at construction.
     */
    private int iconSize = DisplayUnits.dpToPx(getContext(), 22);
    private int padding = DisplayUnits.dpToPx(getContext(), 10);
    private ImageView statusView = null;
    private View contentView = null;

    public CheckableContainerView(Context context) {
        super(context);
        initStatusView();
    }

    private void initStatusView() {
        statusView = new ImageView(getContext());
        statusView.setLayoutParams(new ViewGroup.LayoutParams(iconSize, iconSize));
        statusView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_status_circle_status_none, null));
        addView(statusView);
    }

    /**
     * Hiding the icon with GONE also lets the content take the full width in onMeasure and skips
     * the icon in onLayout.
     */
    public void setStatusVisible(boolean status) {
        statusView.setVisibility(status ? VISIBLE : GONE);
    }

    public View getContentView() {
        return contentView;
    }

    @Override
    public boolean isChecked() {
        return isSelected();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        while (getChildCount() > 2) removeViewAt(getChildCount() - 1);
        if (getChildCount() > 1) {
            View contentView = getChildAt(1);
            removeView(contentView);
            setContentView(contentView);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = getWidth();
        int height = getHeight();

        if (contentView != null) {
            int x = 0;
            // Centres the content vertically; the left edge stays at 0 with no padding.
            int y = (height-contentView.getMeasuredHeight())/2;
            int r = x + contentView.getMeasuredWidth();
            int b = y + contentView.getMeasuredHeight();
            contentView.layout(x, y, r, b);
        }

        if (statusView != null && statusView.getVisibility() != GONE) {
            // Right-aligns the icon inside the padding; for example, with width 300, padding 10
            // and iconSize 22, x = 268.
            int x = width - padding - iconSize;
            int y = (height-statusView.getMeasuredHeight())/2;
            int r = x + statusView.getMeasuredWidth();
            int b = y + statusView.getMeasuredHeight();
            statusView.layout(x, y, r, b);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int contentHeight = 0;
        if (contentView != null) {
            // Leaves room for the icon plus padding on both sides; for example, 300 - 20 - 22 =
            // 258 px.
            int availableWidth = width - padding*2 - iconSize;
            if (statusView == null || statusView.getVisibility() == GONE) availableWidth = width;
            contentView.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST),
                                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            contentHeight = contentView.getMeasuredHeight();
        }

        int statusHeight = 0;
        if (statusView != null && statusView.getVisibility() != GONE) {
            statusView.measure(MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY),
                               MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY));
            statusHeight = statusView.getMeasuredHeight() + padding*2;
        }

        // The height must fit the icon plus its vertical padding; for example, content 30 with
        // icon 22 and padding 10 gives max(30, 42) = 42.
        setMeasuredDimension(width, Math.max(contentHeight, statusHeight));
    }

    // Removes every child except the status icon; iterates backwards so removals don't shift unvisited children
    @Override
    public void removeAllViews() {
        for (int i=getChildCount()-1;i>=0;i--) removeView(getChildAt(i));
    }

    @Override
    public void removeView(View view) {
        // Requests to remove the status icon are silently ignored, and so are null views.
        if (view != null && !Objects.equals(statusView, view)) super.removeView(view);
    }

    @Override
    public void removeViewAt(int index) {
        removeView(getChildAt(index));
    }

    @Override
    public void setChecked(boolean checked) {
        setSelected(checked);
    }

    /**
     * Detaches the view from any previous parent first, because addView would fail on a view that
     * already has one. The previous content is then cleared, leaving only the icon.
     */
    public void setContentView(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        contentView = view;
        removeAllViews();
        addView(view);
    }

    @Override
    public void setSelected(boolean selected) {
        // While disabled, selection changes and toggles are dropped, and the icon is left as it
        // was.
        if (!isEnabled()) return;
        super.setSelected(selected);
        statusView.setImageDrawable(selected ?
                ResourcesCompat.getDrawable(getResources(), R.drawable.ic_status_circle_status_ok, null) :
                ResourcesCompat.getDrawable(getResources(), R.drawable.ic_status_circle_status_none, null));
    }

    @Override
    public void toggle() {
        setSelected(!isSelected());
    }
}
