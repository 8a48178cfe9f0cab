/*
 * Implements a bottom sheet whose position is the top margin of an inner LinearLayout. Collapsed,
 * only the header shows at the bottom; expanded, the sheet rises to openRatio of the container
 * height plus the header. Touches that start on the header go to a DragTracker, whose callbacks
 * move the margin, and on release settle animates to a rest point; a short tap toggles through
 * performClick, and expand and collapse animate directly. A TransitionDrawable background dims as
 * the sheet opens and clears as it closes, with the expanded flag tracking which way it last went.
 * Children declared in XML are moved into header, content and footer frames after inflation.
 */
package com.sollanex.layouts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.StyleAttrs;
import eu.branevex.peakfinder.util.DensityUtils;
import eu.branevex.peakfinder.util.DragTracker;

public class SwipeUpContainer extends FrameLayout implements DragTracker.DragListener {

    /**
     * Fraction of the container height given to the sheet below its header; read from attribute
     * index 0.
     */
    private double openRatio = 0.6;
    /**
     * When true, a touch above an expanded sheet collapses it.
     */
    private boolean collapseOnTap = false;
    private boolean startExpanded = true;
    /**
     * Starts false and is written by settle, expand, collapse and onLayout; it decides which way
     * the background transition runs.
     */
    private boolean expanded = false;

    private LinearLayout sheet;
    private FrameLayout header, contentFrame, footerFrame;
    private ScrollView scrollView;

    /**
     * Set by onDown and cleared by settle; while true, ACTION_DOWN is passed to the tracker even
     * outside the header.
     */
    private boolean dragging = false;
    private int downX = 0;
    private int downY = 0;
    /**
     * Last vertical displacement reported by onDrag; its sign and size decide where settle sends
     * the sheet.
     */
    private float dragOffset = 0;
    /**
     * Sheet top margin when the drag began, so onDrag positions the sheet relative to it.
     */
    private int dragStartMargin = 0;
    private DragTracker dragTracker;

    public SwipeUpContainer(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Index 2 is startExpanded, 0 is openRatio and 1 is collapseOnTap; each defaults to its
        // field's starting value.
        TypedArray ta = getContext().obtainStyledAttributes(attrs, StyleAttrs.SWIPE_UP_CONTAINER);
        startExpanded = ta.getBoolean(2, true);
        openRatio = ta.getFloat(0, (float) openRatio);
        collapseOnTap = ta.getBoolean(1, collapseOnTap);
        ta.recycle();

        buildViews();
    }

    /**
     * Visible height of the sheet: the container height minus its top margin, e.g. 1000 - 300 =
     * 700; 0 if the params are not FrameLayout params.
     */
    private int getCurrentHeight() {
        if (sheet.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sheet.getLayoutParams();
            return getHeight() - params.topMargin;
        } else return 0;
    }
    /**
     * How far the sheet can still drop before only the header shows, never below 0.
     */
    private int getDistanceRemainingDown() {
        int distance = getCurrentHeight() - getHeightDown();
        return distance < 0 ? 0 : distance;
    }
    /**
     * How far the sheet can still rise, measured against the used height, which excludes the
     * header; never below 0.
     */
    private int getDistanceRemainingUp() {
        int distance = getUsedHeight() - getCurrentHeight();
        return distance < 0 ? 0 : distance;
    }
    private int getHeightDown() { return header.getHeight(); }
    /**
     * e.g. openRatio 0.6 and a height of 1000 give 600.
     */
    private int getUsedHeight() { return (int) Math.round(openRatio*getHeight()); }
    /**
     * Top margin when collapsed, with only the header visible, e.g. 1000 - 100 = 900.
     */
    private int getYDown() { return getHeight() - header.getHeight(); }
    /**
     * Top margin when fully open, e.g. 1000 - 700 = 300 once onLayout has made the sheet 700 tall.
     */
    private int getYUp() { return getHeight() - sheet.getHeight(); }

    /**
     * Called on release and on cancel. When the sheet already rests at either end it only clears
     * dragging; otherwise it animates to an end chosen by the drag direction and a 100 dp
     * threshold.
     */
    private void settle() {
        dragging = false;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sheet.getLayoutParams();
        if (params.topMargin != getYDown() && params.topMargin != getYUp()) {
            int y = 0;
            int duration = 0;
            boolean isOpening = false;
            boolean isClosing = false;
            // A positive offset means the sheet was pulled down: beyond 100 dp it closes, and a
            // shorter pull springs back open.
            if (dragOffset > 0) {
                if (Math.abs(dragOffset) > DensityUtils.dpToPx(getContext(), 100.0)) {
                    ValueAnimator anim = ValueAnimator.ofInt(params.topMargin, getYDown());
                    y = getYDown();
                    // Duration grows with the remaining distance: with YUp 300 and a margin of 500
                    // going to 900, 400 * 500 / 300 gives 666 ms.
                    duration = (int) (Math.abs(params.topMargin - y) * 500.0 / getYUp());
                    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sheet.getLayoutParams();
                            // Each frame writes the animated margin back and requests layout,
                            // which is what moves the sheet.
                            params.topMargin = (int) animation.getAnimatedValue();
                            sheet.requestLayout();
                        }
                    });
                    anim.setDuration(duration);
                    anim.start();
                    isClosing = true;
                } else {
                    ValueAnimator anim = ValueAnimator.ofInt(params.topMargin, getYUp());
                    y = getYUp();
                    duration = (int) (Math.abs(params.topMargin - y) * 500.0 / getYUp());
                    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sheet.getLayoutParams();
                            params.topMargin = (int) animation.getAnimatedValue();
                            sheet.requestLayout();
                        }
                    });
                    anim.setDuration(duration);
                    anim.start();
                    isOpening = true;
                }
            } else {
                // A zero or negative offset means an upward pull: over 100 dp it opens, and
                // anything shorter, including no net movement, closes.
                if (Math.abs(dragOffset) > DensityUtils.dpToPx(getContext(), 100.0)) {
                    ValueAnimator anim = ValueAnimator.ofInt(params.topMargin, getYUp());
                    y = getYUp();
                    duration = (int) (Math.abs(params.topMargin - y)*500.0/getYUp());
                    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() { @Override public void onAnimationUpdate(ValueAnimator animation) {
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sheet.getLayoutParams();
                        params.topMargin = (int) animation.getAnimatedValue();
                        sheet.requestLayout();
                    }});
                    anim.setDuration(duration);
                    anim.start();
                    isOpening = true;
                } else {
                    ValueAnimator anim = ValueAnimator.ofInt(params.topMargin, getYDown());
                    y = getYDown();
                    duration = (int) (Math.abs(params.topMargin - y)*500.0/getYUp());
                    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() { @Override public void onAnimationUpdate(ValueAnimator animation) {
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sheet.getLayoutParams();
                        params.topMargin = (int) animation.getAnimatedValue();
                        sheet.requestLayout();
                    }});
                    anim.setDuration(duration);
                    anim.start();
                    isClosing = true;
                }
            }
            // The background only fades when the state changes
            if ((expanded && isOpening) || (!expanded && isClosing)) {
                expanded = isOpening;
                return;
            }
            // A change of state fades the dim over half the slide, e.g. 333 ms for a 666 ms slide;
            // opening fades in and closing reverses.
            expanded = isOpening;
            TransitionDrawable bgr = (TransitionDrawable) getBackground();
            if (expanded)
                bgr.startTransition((int) (duration*0.5));
            else
                bgr.reverseTransition((int) (duration*0.5));
            dragOffset = 0;
        }
    }

    private void buildViews() {
        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;

        // The tracker reports gestures back through the DragListener methods below.
        dragTracker = new DragTracker(getContext());
        dragTracker.setDragListener(this);

        Handler handler = new Handler();

        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Layer 0 is fully transparent and layer 1 the dimmed colour; startTransition fades toward
        // the dim layer and reverseTransition fades back.
        Drawable drawables[] = {
                new ColorDrawable(0x00000000),
                new ColorDrawable(getResources().getColor(R.color.dimmed))
        };
        this.setBackground(new TransitionDrawable(drawables));

        // ===================================================
        // ======================= SHEET =====================
        // ===================================================
        sheet = new LinearLayout(getContext());
        // Height starts as MATCH_PARENT; onLayout replaces it with the computed sheet height.
        LayoutParams sheetLp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (!startExpanded) {
            // Without startExpanded the sheet starts pushed down by the full screen height.
            sheetLp.topMargin = screenHeight;
        }
        sheet.setLayoutParams(sheetLp);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackground(getResources().getDrawable(R.drawable.swipe_up_container_bgr));
        // super.addView is used because the one-argument addView is overridden to fill the content
        // frame; this keeps the sheet as child 0, which onFinishInflate relies on.
        super.addView(sheet);

        // HEADER
        header = new FrameLayout(getContext());
        header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        sheet.addView(header);

        // (SCROLL VIEW)
        scrollView = new ScrollView(getContext());
        // Zero height with weight 1 makes the scroll view take whatever height the header and
        // footer leave.
        LinearLayout.LayoutParams scrollViewLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f);
        scrollView.setLayoutParams(scrollViewLp);
        sheet.addView(scrollView);

        // CONTENT FRAME
        contentFrame = new FrameLayout(getContext());
        contentFrame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        scrollView.addView(contentFrame);

        // FOOTER FRAME
        footerFrame = new FrameLayout(getContext());
        footerFrame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        sheet.addView(footerFrame);

        int pad = DensityUtils.dpToPx(getContext(), 5.0);
        // Placeholder header shown until another header view is set.
        TextView defText = new TextView(getContext());
        FrameLayout.LayoutParams defTextLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        defTextLp.setMargins(pad,pad,pad,pad);
        defTextLp.gravity = Gravity.CENTER;
        defText.setLayoutParams(defTextLp);
        defText.setText("Header");
        defText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        setHeaderView(defText);
    }

    /**
     * A plain addView(child) fills the content frame instead of adding a direct child; the other
     * overloads reach FrameLayout, so views inflated from XML arrive as direct children for
     * onFinishInflate to move.
     */
    @Override public void addView(View child) { setContentView(child); }
    @Override public void addView(View child, int index) { super.addView(child, index); }
    @Override public void addView(View child, int index, ViewGroup.LayoutParams params) { super.addView(child, index, params); }
    @Override public void addView(View child, ViewGroup.LayoutParams params) { super.addView(child, params); }

    /**
     * Records the starting margin so the drag moves the sheet from where it was.
     */
    @Override public void onDown(float x, float y) {
        dragging = true;
        dragStartMargin = ((LayoutParams) sheet.getLayoutParams()).topMargin;
    }
    @Override public void onPress(float x, float y) {}
    @Override public void onCancel() {}
    @Override public void onRelease() {
        settle();
    }
    @Override public void onFling(float x, float y, double vX, double vY) {}
    /**
     * y is added to the margin recorded in onDown, so it acts as the displacement since the press;
     * the result is clamped between the open and collapsed margins, e.g. a start of 300 with y 700
     * gives 1000, clamped to 900.
     */
    @Override public void onDrag(float x, float y) {
        dragOffset = y;
        LayoutParams params = (LayoutParams) sheet.getLayoutParams();
        params.topMargin = (int) (dragStartMargin+y);
        if (params.topMargin < getYUp()) params.topMargin = getYUp();
        else if (params.topMargin > getYDown()) params.topMargin = getYDown();
        sheet.requestLayout();
    }

    /**
     * Animates to the collapsed margin, fades the dim out and marks the sheet collapsed at once
     * rather than when the animation ends.
     */
    public void collapse() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sheet.getLayoutParams();

        // 350 ms scaled by the remaining drop over (used height - header); from fully open with
        // height 1000, header 100 and ratio 0.6: (700 - 100) / (600 - 100) * 350 = 420 ms.
        int duration = (int) ((getDistanceRemainingDown() / ((double) (getUsedHeight() - header.getHeight()))) * 350);
        ValueAnimator anim = ValueAnimator.ofInt(params.topMargin, getYDown());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() { @Override public void onAnimationUpdate(ValueAnimator animation) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sheet.getLayoutParams();
            params.topMargin = (int) animation.getAnimatedValue();
            sheet.requestLayout();
        }});
        anim.setDuration(duration);
        anim.start();

        TransitionDrawable bgr = (TransitionDrawable) getBackground();
        bgr.reverseTransition((int) (duration*0.5));

        this.expanded = false;
    }
    public boolean isExpanded() {
        return expanded;
    }
    /**
     * Mirror of collapse toward the open margin, fading the dim in.
     */
    public void expand() {
        LayoutParams params = (FrameLayout.LayoutParams) sheet.getLayoutParams();

        // From collapsed in the same setup: (600 - 100) / 500 * 350 = 350 ms.
        int duration = (int) ((getDistanceRemainingUp() / ((double) (getUsedHeight() - header.getHeight()))) * 350);
        ValueAnimator anim = ValueAnimator.ofInt(params.topMargin, getYUp());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() { @Override public void onAnimationUpdate(ValueAnimator animation) {
            LayoutParams params = (LayoutParams) sheet.getLayoutParams();
            params.topMargin = (int) animation.getAnimatedValue();
            sheet.requestLayout();
        }});
        anim.setDuration(duration);
        anim.start();

        TransitionDrawable bgr = (TransitionDrawable) getBackground();
        bgr.startTransition((int) (duration*0.5));

        this.expanded = true;
    }

    /**
     * Child 0 is the sheet from buildViews; children inflated from XML follow it and are moved
     * into the frames.
     */
    @Override protected void onFinishInflate() {
        super.onFinishInflate();

        // Take the inflated views after the sheet and move them into the sheet
        if (getChildCount() > 1) {
            // Keep at most three views besides the sheet
            while (getChildCount() > 4) {
                // Children past the third extra one are removed from the end, so the first three
                // declared are kept.
                removeViewAt(getChildCount() - 1);
            }

            if (getChildCount() > 3) {
                // Header, content and footer, in this order
                View v = getChildAt(1);
                removeView(v);
                setHeaderView(v);

                // Set content
                v = getChildAt(1);
                removeView(v);
                setContentView(v);

                v = getChildAt(1);
                removeView(v);
                setFooterView(v);

            } else if (getChildCount() > 2) {

                View v = getChildAt(1);
                removeView(v);
                setHeaderView(v);

                // Set content
                v = getChildAt(1);
                removeView(v);
                setContentView(v);

            } else {
                // A single extra view is dropped
                while (getChildCount() > 1) {
                    removeViewAt(getChildCount() - 1);
                }
            }
        }
    }

    /**
     * Runs the normal frame layout first, then resizes the sheet when the container bounds change.
     */
    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (changed) {
            // Make sure the sheet is the height it ought to be
            LayoutParams params = (LayoutParams) sheet.getLayoutParams();

            int maxY = getHeight();
            // Zero specs are UNSPECIFIED, so the header reports its natural height.
            header.measure(0, 0);
            int headerHeight = header.getMeasuredHeight();

            // e.g. height 1000, ratio 0.6 and header 100 give 700.
            int totalHeight = getUsedHeight() + headerHeight;

            // The sheet starts as MATCH_PARENT, so the first layout with changed bounds takes this
            // branch; any resize that changes the target height also collapses the sheet and
            // clears the dim without animation.
            if (params.height != totalHeight) {
                params.topMargin = maxY - headerHeight;
                params.height = totalHeight;
                sheet.setLayoutParams(params);

                // Reset background to standard colour
                TransitionDrawable bgr = (TransitionDrawable) getBackground();
                bgr.resetTransition();
                expanded = false;
            }
        }
    }

    /**
     * On ACTION_DOWN a drag starts only on the header; the rest of the sheet is not claimed.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        Rect rect = new Rect();
        header.getHitRect(rect);
        int x = (int) event.getX();
        int y = (int) event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = x;
            downY = y;
            long downTime = System.currentTimeMillis();

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sheet.getLayoutParams();
            int topMargin = params.topMargin;

            // The header hit rect is in sheet coordinates, so the touch y is shifted by the
            // sheet's top margin before the check.
            int offsetY = y - topMargin;
            if (y >= topMargin) {
                if (rect.contains(x, offsetY) || dragging) {
                    dragTracker.handleTouch(event);
                    long upTime = System.currentTimeMillis();
                    downX = x;
                    downY = y;
                    return true;
                }
                // Returning false on ACTION_DOWN means this view gets no further events of that
                // gesture.
                return false;
            } else {
                // A touch above the sheet, on the dimmed area.
                if (collapseOnTap && expanded) {
                    collapse();
                }
                return false;
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            dragTracker.handleTouch(event);
        } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            dragTracker.handleTouch(event);
            // A cancelled gesture still settles the sheet so it does not stay between rest points.
            if (dragging) settle();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            dragTracker.handleTouch(event);
            // Straight-line distance from the press point; e.g. a 10 px by 10 px move is about 14
            // px, which counts as a tap under a slop of 24 px.
            double ds = Math.sqrt(Math.pow(x - downX, 2) + Math.pow(y - downY, 2));
            if (ds <= ViewConfiguration.get(getContext()).getScaledTouchSlop()) performClick();
        }
        return true;
    }

    /**
     * A tap toggles the sheet before the normal click handling.
     */
    @Override public boolean performClick() {
        if (expanded) collapse();
        else expand();
        return super.performClick();
    }

    /**
     * Each setter replaces the frame's current view, so each frame holds one child set this way.
     */
    public void setContentView(View v) {
        contentFrame.removeAllViews();
        contentFrame.addView(v);
    }
    public void setFooterView(View v) {
        footerFrame.removeAllViews();
        footerFrame.addView(v);
    }
    public void setHeaderView(View v) {
        header.removeAllViews();
        header.addView(v);
    }

}
