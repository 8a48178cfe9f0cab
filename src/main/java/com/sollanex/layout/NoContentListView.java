/*
 * A ListView that paints a MarkerIcon placeholder whenever it has no child views, for example when
 * the adapter is empty. Drawing is forced on so that the placeholder can be painted. The
 * placeholder is measured alongside the list so it has a size when drawn.
 */
package com.sollanex.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ListView;

import androidx.core.content.res.ResourcesCompat;

import app.model.MarkerIcon;

import eu.branevex.peakfinder.R;

public class NoContentListView extends ListView {

    private MarkerIcon noContent = new MarkerIcon(getContext());

    public NoContentListView(Context context) {
        super(context);
        enableDrawing();
    }

    public NoContentListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NoContentListView);

        noContent.icon = a.getDrawable(0);
        noContent.text = a.getString(2);

        a.recycle();

        enableDrawing();
    }

    private void enableDrawing() {
        // Calls the superclass directly, because this class's own setWillNotDraw ignores every
        // call.
        super.setWillNotDraw(false);
    }

    @Override
    public void setWillNotDraw(boolean willNotDraw) {
        // drawing stays enabled so the empty-list placeholder can be shown
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();

        // The placeholder is painted before the list's own content, so anything the superclass
        // draws lands on top of it.
        if (getChildCount() == 0) {
            noContent.draw(getContext(), canvas, w, h, null);
        }

        super.dispatchDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The list's measured size comes from super. The placeholder is measured against the same
        // specs but does not change that size.
        noContent.onMeasure(widthMeasureSpec, heightMeasureSpec, getLayoutParams(), null);
    }

    public void setNoContentIcon(int id) {
        setNoContentIcon(ResourcesCompat.getDrawable(getResources(), id, null));
    }

    public void setNoContentIcon(Drawable drawable) {
        noContent.icon = drawable;
        requestLayout();
    }

    public void setNoContentText(int id) {
        setNoContentText(getResources().getString(id));
    }

    public void setNoContentText(String text) {
        noContent.text = text;
        requestLayout();
    }
}
