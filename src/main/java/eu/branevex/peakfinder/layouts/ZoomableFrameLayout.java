/*
 * Pans and pinch-zooms one hosted view by changing the size and margins of an inner FrameLayout
 * that holds it, driven by DragTracker callbacks. A snapshot of the params is taken when a touch,
 * drag or scale begins, and each callback computes new params from that snapshot, then clamps the
 * margins so the content never leaves a gap at the view's edges. When content is clamped, the
 * tracker's touch points are shifted by the same amount. On release the content stays, snaps back
 * to the view's size, or animates back, and touches are ignored while that animation runs.
 */
package eu.branevex.peakfinder.layouts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.util.DensityUtils;
import eu.branevex.peakfinder.util.DragTracker;

public class ZoomableFrameLayout extends FrameLayout {

    /* behaviour after the touch is released */
    private static final int NO_RETURN = 0;
    /**
     * Values for returnToOrigin; onRelease does nothing for any other value.
     */
    private static final int RETURN_INSTANTLY = 1;
    private static final int RETURN_ANIMATED = 2;

    /**
     * Runs from 1 to 0 in 250 ms; its value is the share of the offset and extra scale still to
     * undo.
     */
    private ValueAnimator animator;
    private DragTracker zoomDetector;
    /**
     * contentParams are the live params of contentLayout, while baseParams is the snapshot that
     * every gesture callback starts from.
     */
    private FrameLayout contentLayout;
    private FrameLayout.LayoutParams contentParams, baseParams;
    private Handler handler;

    /**
     * focusRatio is the first touch's position inside the content as a fraction of its size, and
     * focusPoint is that touch in view coordinates; onScale keeps that content point under
     * focusPoint moved by the gesture's centre offset.
     */
    private PointF focusRatio = null, focusPoint = null;
    /**
     * Upper bound on the content width as a multiple of the view width.
     */
    private double maxScale = 3;
    private boolean animating = false;
    private int returnToOrigin = RETURN_ANIMATED;

    public ZoomableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /* initialization */
    private void initViews() {
        // The Handler is bound to the looper of the thread building the view; onRelease uses it to
        // end the animation state.
        handler = new Handler();
        animator = ValueAnimator.ofFloat(1, 0);
        animator.setDuration(250);
        zoomDetector = new DragTracker(getContext());
        contentLayout = new FrameLayout(getContext());
        contentParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        contentLayout.setLayoutParams(contentParams);
        // contentLayout becomes the first child, and onFinishInflate relies on it staying at index
        // 0.
        super.addView(contentLayout);

        /* if is in edit mode add preview image */
        if (isInEditMode()) {
            ImageView iv = new ImageView(getContext());
            iv.setLayoutParams(
                    new LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            iv.setImageDrawable(getResources().getDrawable(R.drawable.alps3_900_500));
            // The preview image gets FrameLayout params, so it passes the check in setView.
            setView(iv);
        }

        zoomDetector.setDragListener(new DragTracker.DragListener() {
            @Override
            public void onTouchDown(final float x, final float y) {
                baseParams = new LayoutParams(contentParams);
                // E.g. a touch at x 300 on content with leftMargin -100 and width 800 gives (300 +
                // 100) / 800 = 0.5.
                focusRatio = new PointF(
                        (x - baseParams.leftMargin) / baseParams.width,
                        (y - baseParams.topMargin) / baseParams.height);
                focusPoint = new PointF(x, y);
            }

            @Override
            public void onDragStart(final float x, final float y) {
                // A fresh snapshot makes the drag deltas relative to where the content was when
                // the drag began.
                baseParams = new LayoutParams(contentParams);
            }

            @Override
            public void onDrag(float dx, float dy) {
                contentParams.leftMargin = (int) (baseParams.leftMargin + dx);
                contentParams.topMargin = (int) (baseParams.topMargin + dy);
                // A left margin above 0 would show a gap, so the margin is pinned to 0 and the
                // tracker's first point moves right by the overflow. On the other side, with width
                // 1000 in an 800 view at margin -250, the right edge at 750 leaves 50, so the
                // point moves left 50 and the margin becomes -200. Clamping happens only while
                // firstPoint is set.
                if (contentParams.leftMargin > 0) {
                    if (zoomDetector.firstPoint != null) {
                        zoomDetector.firstPoint.x += contentParams.leftMargin;
                        contentParams.leftMargin = 0;
                    }
                } else {
                    if (contentParams.leftMargin + contentParams.width < getWidth())
                        if (zoomDetector.firstPoint != null) {
                            zoomDetector.firstPoint.x -= getWidth() - contentParams.leftMargin - contentParams.width;
                            contentParams.leftMargin = -contentParams.width + getWidth();
                        }
                }
                // The same clamping applied to the vertical axis against the view's height.
                if (contentParams.topMargin > 0) {
                    if (zoomDetector.firstPoint != null) {
                        zoomDetector.firstPoint.y += contentParams.topMargin;
                        contentParams.topMargin = 0;
                    }
                } else {
                    if (contentParams.topMargin + contentParams.height < getHeight())
                        if (zoomDetector.firstPoint != null) {
                            zoomDetector.firstPoint.y -= getHeight() - contentParams.topMargin - contentParams.height;
                            contentParams.topMargin = -contentParams.height + getHeight();
                        }
                }
                contentLayout.setLayoutParams(contentParams);
            }

            @Override
            public void onScaleStart() {
                baseParams = new LayoutParams(contentParams);
            }

            @Override
            public void onScale(float xc, float yc, double scale, double totalScale) {
                // fitScale makes the content exactly as wide as the view; ratio is the width this
                // step would produce, as a multiple of the view width.
                double fitScale = (double) getWidth() / baseParams.width;
                double optimalScale = maxScale;
                double ratio = baseParams.width * scale / getWidth();
                Log.d(getClass().getSimpleName(), "" + ratio);

                /* resolve ideal scaling */
                if (baseParams.width * scale < getWidth() || ratio > optimalScale) {
                    if (zoomDetector.firstPoint != null && zoomDetector.secondPoint != null) {
                        // The scale that gives width maxScale times the view width, or the view
                        // width; e.g. base 800 in an 800 view with maxScale 3 gives 3.
                        double targetScale = (ratio > optimalScale)
                                ? optimalScale / ((double) baseParams.width / getWidth())
                                : fitScale;
                        /* resolving image scaling offset */
                        double dx = Math.abs(zoomDetector.secondPoint.x - zoomDetector.firstPoint.x);
                        double dy = Math.abs(zoomDetector.secondPoint.y - zoomDetector.firstPoint.y);
                        // The two points' distance r is changed by deltaR, split into x and y
                        // parts through the angle between them, and the change is shared equally
                        // between both points; with scale 3.5, target 3 and r 600, deltaR is 600 *
                        // 3.5 / 3 - 600 = 100.
                        double segment = Math.atan(dy / dx);
                        Math.toDegrees(segment);
                        double r = Math.sqrt(dx * dx + dy * dy);
                        double deltaR = (scale / targetScale * r) - r;
                        double ogx = Math.cos(segment) * deltaR;
                        double ogy = Math.sin(segment) * deltaR;

                        if (zoomDetector.secondPoint.x > zoomDetector.firstPoint.x) {
                            zoomDetector.secondPoint.x += ogx / 2;
                            zoomDetector.firstPoint.x -= ogx / 2;
                        } else {
                            zoomDetector.secondPoint.x -= ogx / 2;
                            zoomDetector.firstPoint.x += ogx / 2;
                        }
                        if (zoomDetector.secondPoint.y > zoomDetector.firstPoint.y) {
                            zoomDetector.secondPoint.y += ogy / 2;
                            zoomDetector.firstPoint.y -= ogy / 2;
                        } else {
                            zoomDetector.secondPoint.y -= ogy / 2;
                            zoomDetector.firstPoint.y += ogy / 2;
                        }
                        // The scale is read back from the moved points.
                        scale = zoomDetector.computeScale();
                    }
                }

                /* process the scaling */
                contentParams.width = (int) (baseParams.width * scale);
                contentParams.height = (int) (baseParams.height * scale);
                // This keeps the content point at focusRatio under focusPoint plus the centre
                // offset; e.g. focusRatio 0.5 with focusPoint 400, offset 0 and new width 1600
                // gives 400 - 800 = -400.
                contentParams.leftMargin = (int) (focusPoint.x + xc - focusRatio.x * baseParams.width * scale);
                contentParams.topMargin = (int) (focusPoint.y + yc - focusRatio.y * baseParams.height * scale);

                /* move corrections */
                if (contentParams.leftMargin > 0) {
                    if (zoomDetector.firstPoint != null && zoomDetector.secondPoint != null) {
                        zoomDetector.firstPoint.x += contentParams.leftMargin;
                        zoomDetector.secondPoint.x += contentParams.leftMargin;
                        contentParams.leftMargin = 0;
                    }
                } else {
                    if (contentParams.leftMargin + contentParams.width < getWidth())
                        if (zoomDetector.firstPoint != null && zoomDetector.secondPoint != null) {
                            zoomDetector.firstPoint.x -= getWidth() - contentParams.leftMargin - contentParams.width;
                            zoomDetector.secondPoint.x -= getWidth() - contentParams.leftMargin - contentParams.width;
                            contentParams.leftMargin = -contentParams.width + getWidth();
                        }
                }
                if (contentParams.topMargin > 0) {
                    if (zoomDetector.firstPoint != null && zoomDetector.secondPoint != null) {
                        zoomDetector.firstPoint.y += contentParams.topMargin;
                        zoomDetector.secondPoint.y += contentParams.topMargin;
                        contentParams.topMargin = 0;
                    }
                } else {
                    if (contentParams.topMargin + contentParams.height < getHeight())
                        if (zoomDetector.firstPoint != null && zoomDetector.secondPoint != null) {
                            zoomDetector.firstPoint.y -= getHeight() - contentParams.topMargin - contentParams.height;
                            zoomDetector.secondPoint.y -= getHeight() - contentParams.topMargin - contentParams.height;
                            contentParams.topMargin = -contentParams.height + getHeight();
                        }
                }
                contentLayout.setLayoutParams(contentParams);
            }

            @Override
            public void onRelease() {
                // NO_RETURN keeps the current params as the start for the next gesture.
                if (returnToOrigin == NO_RETURN) {
                    baseParams = new LayoutParams(contentParams);
                } else if (returnToOrigin == RETURN_INSTANTLY) {
                    contentParams.width = getWidth();
                    contentParams.height = getHeight();
                    contentParams.leftMargin = 0;
                    contentParams.topMargin = 0;
                    contentLayout.setLayoutParams(contentParams);
                    baseParams = new LayoutParams(contentParams);
                } else if (returnToOrigin == RETURN_ANIMATED) {
                    // ox and oy give the offset of the content's centre from the view's centre;
                    // e.g. width 1600 at margin -600 in an 800 view puts the centre at 200, so ox
                    // is -200.
                    final double ox = (contentParams.leftMargin + contentParams.width / 2d) - getWidth() / 2d;
                    final double oy = (contentParams.topMargin + contentParams.height / 2d) - getHeight() / 2d;
                    // The result is read as slope and intercept in the animated value; the
                    // arguments pair value 0 with scale 1 and value 1 with the current width
                    // ratio, so the scale eases from the current zoom to the view's size.
                    final double[] solution = DensityUtils.CurveSolver.lineThrough(0, 1, 1, ((double) contentParams.width / getWidth()));

                    // With the focus moved to the centre, each frame centres the content on the
                    // view's centre plus the remaining offset; with the example above, value 0.5
                    // gives scale 1.5, width 1200 and margin 400 - 100 - 600 = -300.
                    focusRatio = new PointF(0.5f, 0.5f);
                    focusPoint = new PointF((float) (getWidth() * 0.5), (float) (getHeight() * 0.5));

                    // Dropping earlier listeners keeps listeners from piling up over repeated
                    // releases.
                    animator.removeAllUpdateListeners();
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            double value = ((Float) animation.getAnimatedValue()).floatValue();
                            float xc = (float) (ox * value);
                            float yc = (float) (oy * value);

                            double scale = solution[0] * value + solution[1];

                            contentParams.width = (int) (getWidth() * scale);
                            // Height also uses the width ratio, so both axes scale by the same
                            // factor.
                            contentParams.height = (int) (getHeight() * scale);
                            contentParams.leftMargin = (int) (focusPoint.x + xc - focusRatio.x * contentParams.width);
                            contentParams.topMargin = (int) (focusPoint.y + yc - focusRatio.y * contentParams.height);

                            contentLayout.setLayoutParams(contentParams);
                        }
                    });

                    animator.start();
                    animating = true;
                    // The end of the animation is timed by the handler using the same duration; it
                    // saves the final params and enables touch handling again.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            baseParams = new LayoutParams(contentParams);
                            animating = false;
                        }
                    }, animator.getDuration());
                }
            }
        });
    }

    public double getMaxScale() {
        return maxScale;
    }

    public int getReturnToOrigin() {
        return returnToOrigin;
    }

    /* overridden methods */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child 0 is contentLayout; inflated children after the second are removed from the end,
        // and a remaining second child is moved into contentLayout. If setView rejects that child,
        // it has already been removed and is shown nowhere.
        while (getChildCount() > 2)
            removeViewAt(getChildCount() - 1);
        if (getChildCount() == 2) {
            View child = getChildAt(getChildCount() - 1);
            removeView(child);
            setView(child);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // contentParams start as MATCH_PARENT, and the first layout turns them into pixel sizes,
        // since the gesture math multiplies and compares width and height; later layouts keep the
        // zoomed size.
        if (contentParams.width == LayoutParams.MATCH_PARENT) {
            contentParams.width = getWidth();
            contentParams.height = getHeight();
            contentLayout.setLayoutParams(contentParams);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true otherwise keeps the rest of the gesture's events coming to this view.
        if (animating) return false; /* prevent handling input while animating */
        zoomDetector.onTouchEvent(event);
        return true;
    }

    /* other methods */
    public void setMaxScale(double maxScale) {
        this.maxScale = maxScale;
    }

    public void setReturnToOrigin(int returnToOrigin) {
        this.returnToOrigin = returnToOrigin;
    }

    /**
     * LayoutParams here means FrameLayout.LayoutParams; a view with other or no params is ignored,
     * and otherwise it replaces any current content.
     */
    public void setView(View v) {
        if (!(v.getLayoutParams() instanceof LayoutParams)) return;
        contentLayout.removeAllViews();
        contentLayout.addView(v);
    }

}
