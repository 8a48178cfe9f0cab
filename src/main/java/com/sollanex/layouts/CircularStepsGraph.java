/*
 * Draws a ring chart in which each entry becomes one child segment view, with an optional centre
 * view inside the ring. setEntries builds the segments, and updateSegmentAngles gives each segment
 * a slice of the circle in proportion to its value; the entry's fraction sets how far the slice
 * reaches across the ring. Each segment hit-tests its own slice and passes clicks to the shared
 * click listener. In selection mode a click only toggles selectedView. Otherwise a shared
 * ValueAnimator pushes the progress field into every segment, so the clicked slice grows into a
 * full ring, and the next touch anywhere plays the animation back.
 */
package com.sollanex.layouts;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import core.display.util.DisplayUtils;
import eu.branevex.peakfinder.StyleAttrs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

/**
 * Custom drawing order puts the selected segment and then the inset above the other children, so
 * both overlap it.
 */
public class CircularStepsGraph extends FrameLayout {
    /**
     * Centre view kept as a child but skipped by every segment loop; it is measured at innerRatio
     * of the chart side and is always drawn last.
     */
    private View insetView = null;
    /**
     * Inner ring radius as a share of the outer radius, also used as the inset's share of the
     * chart side.
     */
    private double innerRatio = 0.5;

    private OnElementSelectedListener onElementSelectedListener;

    /**
     * Shared by the select and clear animations and replaced with a new instance each time one
     * starts; segments check it to ignore touches while it runs.
     */
    private ValueAnimator animator;
    private int duration = 350;
    /**
     * Animation position from 0 (resting chart) to 1 (clicked slice fully expanded); each new
     * animation starts here, so a reversal continues from wherever the last one stopped.
     */
    private double progress = 0.0;
    private boolean animateEnabled = true;
    private boolean invertAnimation = false;
    /**
     * Upper bound in pixels for the square side chosen in onMeasure.
     */
    private int maxSize = 1000;
    private boolean counterClockwise = false;
    private boolean growFromOuter = true;
    /**
     * True: clicks just toggle the selection with no animation. False: a click expands the segment
     * and the next touch collapses it.
     */
    private boolean selectionMode = true;
    /**
     * Base colour for entries whose colour is left transparent; onDraw fades it by child position.
     */
    private int fillColor = Color.argb(255, 13, 89, 117);
    private SegmentView selectedView = null;

    /**
     * Shared by every segment; the mode decides between animated expansion and a plain toggle.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!(v instanceof SegmentView)) {
                return;
            }
            final SegmentView clickedView = (SegmentView) v;

            if (!selectionMode) {
                // A click while an animation is running is dropped, so the slave flags below are
                // never changed mid-animation.
                if (animator.isRunning()) {
                    return;
                }
                if (animator.isRunning())
                    animator.cancel();
                selectedView = clickedView;
                // Stays true until the loop passes the clicked child, so segments before it
                // collapse backwards towards 0 degrees and those after it run forwards to 360
                // degrees.
                boolean slaved = true;
                for (int i = 0, len = getChildCount(); i < len; i++) {
                    View child = getChildAt(i);
                    if (!(child instanceof SegmentView)) {
                        continue;
                    }
                    SegmentView segmentView = (SegmentView) child;
                    boolean isClicked = child.equals(v);
                    if (isClicked) {
                        // As a non-slave, the clicked segment's start moves to 0 and its end moves
                        // to 360, so it fills the ring at progress 1.
                        segmentView.setSlave(false);
                        segmentView.setSlaveDirectionBackwards(true);
                        slaved = false;
                    } else {
                        segmentView.setSlave(true);
                        segmentView.setSlaveDirectionBackwards(slaved);
                    }
                }
                // Starts from the current progress, so a half-finished collapse turns back without
                // jumping.
                animator = ValueAnimator.ofFloat((float) CircularStepsGraph.this.progress, 1.0f);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        CircularStepsGraph.this.progress = (Float) animation.getAnimatedValue();
                        for (int i = 0; i < getChildCount(); i++) {
                            View child = getChildAt(i);
                            if (!(child instanceof SegmentView)) {
                                continue;
                            }
                            SegmentView segmentView = (SegmentView) child;
                            segmentView.setAnimationProgress(CircularStepsGraph.this.progress);
                        }
                    }
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Listeners get onSelectionAnimationStart first and onElementSelected only
                        // once the expansion finishes.
                        if (selectedView != null && onElementSelectedListener != null) {
                            onElementSelectedListener.onElementSelected(selectedView);
                        }
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (selectedView != null && onElementSelectedListener != null) {
                            onElementSelectedListener.onSelectionAnimationStart(selectedView);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        // Clearing the selection on cancel lets dispatchTouchEvent pass touches
                        // through again instead of starting a collapse.
                        selectedView = null;
                    }
                });
                animator.setDuration(duration);
                animator.start();
                return;
            }
            // Selection mode: the first click selects, a second click on the same segment clears,
            // and a click on another segment switches.
            if (selectedView == null) {
                selectedView = clickedView;
                if (onElementSelectedListener != null) {
                    onElementSelectedListener.onElementSelected(clickedView);
                }
                return;
            }
            if (clickedView.equals(selectedView)) {
                selectedView = null;
                if (onElementSelectedListener != null) {
                    onElementSelectedListener.onSelectionCleared();
                }
                return;
            }
            selectedView = clickedView;
            if (onElementSelectedListener != null) {
                onElementSelectedListener.onElementSelected(clickedView);
            }
        }
    };

    public CircularStepsGraph(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = getContext().obtainStyledAttributes(attrs, StyleAttrs.CircularStepsGraph);

        {
            // Attributes are read by index from StyleAttrs.CircularStepsGraph, each falling back
            // to the field's initial value.
            innerRatio = a.getFloat(4, (float) innerRatio);
            growFromOuter = a.getBoolean(5, growFromOuter);
            counterClockwise = a.getBoolean(3, counterClockwise);
            selectionMode = a.getBoolean(0, selectionMode);
            maxSize = (int) a.getDimension(6, maxSize);
            animateEnabled = a.getBoolean(2, animateEnabled);
            invertAnimation = a.getBoolean(1, invertAnimation);
        }

        a.recycle();

        // Runs after the attributes are read; the animator it creates is needed before any touch
        // or setEntries call.
        init();
    }

    /**
     * Polar angle of a point about the centre, in degrees from 12 o'clock, turning towards 3
     * o'clock. Above the centre, atan2 gives -90, plus 90 makes 0. Right of it gives 90, below 180
     * and left 270. Adding 360 before the modulo keeps the result in [0, 360).
     */
    private double angleAt(float x, float y) {
        double polarAngle = Math.toDegrees(Math.atan2(offsetY(y), offsetX(x)));
        polarAngle += 90.0;
        polarAngle += 360.0;
        polarAngle %= 360.0;

        return polarAngle;
    }

    private float offsetX(float x) {
        return x - (getWidth() / 2.0f);
    }

    private float offsetY(float y) {
        // Uses the width for the vertical centre too; onMeasure gives segments a square, so both
        // centres match.
        return y - (getWidth() / 2.0f);
    }

    private void init() {
        // Needed for getChildDrawingOrder to be called.
        setChildrenDrawingOrderEnabled(true);
        // An empty animator, so isRunning and cancel can be called before any real animation
        // exists.
        animator = ValueAnimator.ofFloat();
    }

    /**
     * Splits 360 degrees by value in child order. Values 2, 3 and 5 (total 10) give 0–72, 72–180
     * and 180–360.
     */
    private void updateSegmentAngles() {
        int total = 0;
        for (Entry entry : getEntries()) {
            total += entry.value;
        }

        double cumulatedAngle = 0.0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!(child instanceof SegmentView)) {
                continue;
            }
            SegmentView segment = (SegmentView) child;
            double angle = (segment.entry.value / (double) (total)) * 360;
            segment.startAngle = cumulatedAngle;
            cumulatedAngle += angle;
            segment.endAngle = cumulatedAngle;
            segment.invalidate();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (selectedView == null) {
            return super.dispatchTouchEvent(event);
        }
        if (!selectionMode) {
            if (animator.isRunning()) {
                // Further touches during the collapse are swallowed without restarting it.
                return true;
            }
            animator = ValueAnimator.ofFloat((float) progress, 0.0f);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    progress = (Float) animation.getAnimatedValue();
                    for (int i = 0; i < getChildCount(); i++) {
                        View child = getChildAt(i);
                        if (!(child instanceof SegmentView)) {
                            continue;
                        }
                        SegmentView segmentView = (SegmentView) child;
                        segmentView.setAnimationProgress(progress);
                    }
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The selection is cleared only when the collapse ends, so touches keep being
                    // consumed until then.
                    selectedView = null;
                    if (onElementSelectedListener != null) {
                        onElementSelectedListener.onSelectionCleared();
                    }
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    if (onElementSelectedListener != null) {
                        onElementSelectedListener.onClearAnimationStart();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }
            });
            animator.setDuration(duration);
            animator.start();

            return true;
        }
        // -- selection mode
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        ArrayList<Integer> order = new ArrayList<>();
        int selectedIndex = -1;
        int insetIndex = -1;
        for (int k = 0; k < childCount; k++) {
            View child = getChildAt(k);
            if (selectedView != null && child.equals(selectedView)) {
                selectedIndex = k;
            } else if (Objects.equals(child, insetView)) {
                insetIndex = k;
            } else {
                order.add(k);
            }
        }
        if (selectedIndex >= 0) {
            order.add(selectedIndex);
        }
        if (insetIndex >= 0) {
            order.add(insetIndex);
        }
        // The framework calls this once per drawing position, so the list is rebuilt on each call.
        return order.get(i);
    }

    /**
     * Entries in child order, which is also the order the slices take around the ring.
     */
    public ArrayList<Entry> getEntries() {
        ArrayList<Entry> entries = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!(child instanceof SegmentView)) {
                continue;
            }
            SegmentView child_omo = (SegmentView) child;
            entries.add(child_omo.entry);
        }
        return entries;
    }

    public OnElementSelectedListener getOnElementSelectedListener() {
        return onElementSelectedListener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // -- leave only one child
        while (getChildCount() > 1) {
            // Only the first XML child survives inflation; any later ones are dropped.
            removeViewAt(getChildCount() - 1);
        }

        // -- make inset view
        if (getChildCount() > 0) {
            View first = getChildAt(0);
            // Detached and re-added through setInsetView so it gets centred, full-size layout
            // params and becomes insetView.
            removeView(first);
            setInsetView(first);
        }

        if (isInEditMode()) {
            // Gives the layout editor preview five or six random entries.
            setEntries(Entry.randomEntries(5, 7));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);

        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        int minSize = Math.min(widthSpecSize, heightSpecSize);
        minSize = minSize > maxSize ? maxSize : minSize;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!(child instanceof SegmentView)) {
                continue;
            }
            child.measure(MeasureSpec.makeMeasureSpec(minSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(minSize, MeasureSpec.EXACTLY));
        }

        if (insetView != null) {
            // The inset is sized to the inner hole, so it fits inside the ring.
            int insetSize = (int) (minSize * innerRatio);
            insetView.measure(MeasureSpec.makeMeasureSpec(insetSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(insetSize, MeasureSpec.EXACTLY));
        }

        setMeasuredDimension(minSize, minSize);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public void removeAllViews() {
        for (int i = 0; i < getChildCount(); i++) {
            if (!(getChildAt(i) instanceof SegmentView)) {
                continue;
            }
            removeViewAt(i);
            // Steps back after a removal, because the following children have shifted down one
            // index.
            i--;
        }
    }

    public void setEntries(ArrayList<Entry> chartEntries) {
        // Cancelling first stops the animator from pushing progress into segments that are about
        // to be removed.
        if (animator.isRunning()) {
            animator.cancel();
        }

        // if fractions unset
        int unset = 0;
        // Counts entries whose fraction is still at its 0.0 default.
        for (Entry entry : chartEntries) {
            if (entry.fraction == 0.0) {
                unset++;
            }
        }

        if (unset > 1) {
            for (int i = 0; i < chartEntries.size(); i++) {
                // With two or more unset, fractions are spread by list position from 0.1 to 1.0;
                // three entries get 0.1, 0.55 and 1.0. This overwrites any fractions already set.
                // The branch needs at least two entries, so the divisor is never zero.
                chartEntries.get(i).fraction = 0.1 + 0.9 * i / (double) (chartEntries.size() - 1);
            }
        } else {
            // Otherwise the caller's list is sorted in place by ascending fraction, which also
            // fixes the slice order around the ring.
            Collections.sort(chartEntries, new Comparator<Entry>() {
                @Override
                public int compare(Entry lhs, Entry rhs) {
                    return Double.compare(lhs.fraction, rhs.fraction);
                }
            });
        }

        // -- bring inset view to front
        if (insetView != null) {
            // Moving the inset to the end first means the new segments are appended after it.
            insetView.bringToFront();
        }

        // -- remove old
        removeAllViews();

        // Every segment fills the chart and shares one click listener.
        for (Entry entry : chartEntries) {
            View view = new SegmentView(getContext(), entry);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            view.setOnClickListener(clickListener);
            addView(view);
        }

        // Must run after the segments are added, since it reads them as children.
        updateSegmentAngles();
    }

    public void setInsetView(View v) {
        // A null view is ignored and leaves the current inset as it is.
        if (v == null) {
            return;
        }
        addView(v);
        insetView = v;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        insetView.setLayoutParams(lp);
        insetView.bringToFront();
        requestLayout();
    }

    public void setOnElementSelectedListener(OnElementSelectedListener onElementSelectedListener) {
        this.onElementSelectedListener = onElementSelectedListener;
    }

    /**
     * Data for one slice: value sets its angle share, fraction its radial reach, and a transparent
     * colour falls back to the faded fillColor.
     */
    public static class Entry {
        public Entry() {

        }

        public Entry(String label, int value) {
            setValue(value);
        }

        public Entry(String label, int value, double fraction, int color) {
            setValue(value);
            setFraction(fraction);
            setColor(color);
        }

        public static ArrayList<Entry> randomEntries(int min, int max) {
            return randomEntries(min, max, 3, 10);
        }

        /**
         * Counts and values are truncated, so the upper bounds are exclusive unless equal to the
         * lower ones; (5, 7) yields 5 or 6 entries with values 3 to 9.
         */
        public static ArrayList<Entry> randomEntries(int min, int max, int minVal, int maxVal) {
            if (min < 1) {
                min = 1;
            }
            if (max < 1) {
                max = 1;
            }
            if (max < min) {
                max = min;
            }
            ArrayList<Entry> entries = new ArrayList<>();
            int howMany = (int) (min + Math.random() * (max - min));
            for (int i = 0; i < howMany; i++) {
                int value = (int) (minVal + Math.random() * (maxVal - minVal));
                int index = i + 1;
                entries.add(new Entry("Value " + index, value));
            }
            return entries;
        }

        public Object getTag() {
            return tag;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public void setFraction(double fraction) {
            // Negative fractions become 0.07 rather than 0; values above 1 are capped at 1.
            if (fraction < 0.0) {
                fraction = 0.07;
            }
            if (fraction > 1.0) {
                fraction = 1.0;
            }
            this.fraction = fraction;
        }

        public void setTag(Object tag) {
            this.tag = tag;
        }

        public void setValue(int value) {
            this.value = value;
        }

        /**
         * 0.0 means unset to setEntries, which then may replace it.
         */
        private double fraction = 0.0;
        private int value = 0;
        private int color = Color.TRANSPARENT;
        private Object tag = null;
    }

    /**
     * Selection outside selection mode reports onSelectionAnimationStart and then
     * onElementSelected; clearing reports onClearAnimationStart and then onSelectionCleared.
     * Selection mode only reports onElementSelected and onSelectionCleared.
     */
    public interface OnElementSelectedListener {
        void onSelectionAnimationStart(SegmentView selectedView);

        void onClearAnimationStart();

        void onElementSelected(SegmentView selectedView);

        void onSelectionCleared();
    }

    /**
     * Inner class, so it reads the chart's ratio, direction, animator and fill colour directly.
     */
    public class SegmentView extends View {

        public SegmentView(Context context, Entry entry) {
            super(context);
            this.entry = entry;
        }

        /**
         * Tests the animated radii and the static slice angles, so the radial hit area follows the
         * current animation state.
         */
        private boolean hitTest(float x, float y) {
            float[] radii = getRadiiAnimated();
            double offsetX = offsetX(x);
            double offsetY = offsetY(y);
            double polarAngle = angleAt(x, y);
            // Mirrors the angle to match the drawing, which puts slices on the left side when
            // counterClockwise is false.
            if (!counterClockwise) {
                polarAngle = 360.0 - polarAngle;
            }
            double radius = Math.sqrt(offsetX * offsetX + offsetY * offsetY);
            // Rings thinner than 25dp get a touch band at least 25dp wide, with 30% of it inside the
            // ring centre (or the ring's own inner edge, if further in) and 70% outside. With 50px
            // and a centre of 105 the band runs from 90 to 140.
            if ((radii[1] - radii[0]) < DisplayUtils.dpToPx(getContext(), 25.0)) {
                float expectedThickness = DisplayUtils.dpToPx(getContext(), 25.0);
                float center = (radii[0] + radii[1]) / 2f;
                radii[0] = Math.min(radii[0], center - expectedThickness * 0.3f);
                radii[1] = center + expectedThickness * 0.7f;
            }
            return polarAngle >= startAngle && polarAngle < endAngle &&
                    radius >= radii[0] && radius < radii[1];
        }

        public Entry getEntry() {
            return entry;
        }

        public double getStartAngleRadians() {
            double startRad = Math.toRadians(startAngle);
            return startRad;
        }

        /**
         * Clamped to [0, 1] and redrawn at once.
         */
        public void setAnimationProgress(double progress) {
            if (progress < 0) {
                progress = 0;
            }
            if (progress > 1) {
                progress = 1;
            }
            this.progress = progress;
            invalidate();
        }

        public double getAngleDifferenceRadians() {
            return Math.toRadians(getAngleDifferenceAnimated());
        }

        public double getEndAngleRadians() {
            double startRad = Math.toRadians(endAngle);
            return startRad;
        }

        /**
         * Backward slaves shrink their end to 0; every other segment grows its end to 360 at
         * progress 1.
         */
        private double getEndAngleAnimated() {
            if (slave && slaveDirectionBackwards) {
                double res = endAngle - progress * endAngle;
                return res > 360 ? 360 : res;
            } else {
                double res = endAngle + progress * (360.0 - endAngle);
                return res > 360 ? 360 : res;
            }
        }

        private double getInnerRadiusAnimated() {
            float[] radii = getRadiiAnimated();
            return radii[0];
        }

        private double getOuterRadiusAnimated() {
            float[] radii = getRadiiAnimated();
            return radii[1];
        }

        /**
         * Returns {inner, outer}. Width 400 and innerRatio 0.5 give outer 200 and inner 100.
         * Growing from the outside with fraction 0.55, the inner edge sits at (int)(200 − 55) =
         * 145. At progress 0.5 it moves to 145 − 0.5 × 45 = 122.5.
         */
        private float[] getRadiiAnimated() {
            float outerRadius = getWidth() / 2.0f;
            float innerRadius = (float) (outerRadius * innerRatio);

            float difference = outerRadius - innerRadius;
            float effectiveInner = innerRadius;
            float effectiveOuter = outerRadius;

            if (growFromOuter) {
                effectiveInner = (int) (outerRadius - entry.fraction * (outerRadius - innerRadius));
                if (animateEnabled) {
                    // With invertAnimation the inner edge heads to 0 instead of the ring's inner
                    // radius, so at progress 0.5 the example gives 145 − 72.5 = 72.5.
                    difference = invertAnimation ? effectiveInner : effectiveInner - innerRadius;
                    effectiveInner = (float) ((effectiveInner - progress * difference));
                }
            } else {
                // Growing from the inside, the outer edge starts at (int)(100 + 55) = 155 and
                // moves towards 200 as progress rises.
                effectiveOuter = (int) (innerRadius + (entry.fraction) * (outerRadius - innerRadius));
                if (animateEnabled) {
                    effectiveOuter = (float) (effectiveOuter + progress * (outerRadius - effectiveOuter));
                    if (invertAnimation) {
                        effectiveInner = (float) ((effectiveInner - progress * innerRadius));
                    }
                }
            }
            return new float[]{
                    effectiveInner, effectiveOuter
            };
        }

        public void setSlave(boolean slave) {
            this.slave = slave;
        }

        public void setSlaveDirectionBackwards(boolean slaveDirectionBackwards) {
            this.slaveDirectionBackwards = slaveDirectionBackwards;
        }

        /**
         * Forward slaves push their start to 360; the clicked segment and backward slaves pull
         * theirs to 0.
         */
        private double getStartAngleAnimated() {
            if (slave && !slaveDirectionBackwards) {
                double res = startAngle + progress * (360.0 - startAngle);
                return res > 360 ? 360 : res;
            } else {
                double res = startAngle - progress * startAngle;
                return res < 0 ? 0 : res;
            }
        }

        public double getAngleDifferenceAnimated() {
            return getEndAngleAnimated() - getStartAngleAnimated();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            int radius = w / 2;

            if (w == 0 || h == 0) {
                return;
            }

            // Only a non-empty square is drawn, since the radii and centre come from the width
            // alone.
            if (w != h) {
                return;
            }


            float[] radii = getRadiiAnimated();
            float innerRadius = radii[0];
            float outerRadius = radii[1];

            double startAngleAnimated = getStartAngleAnimated();
            double endAngleAnimated = getEndAngleAnimated();

            float startRad = (float) Math.toRadians(startAngleAnimated);
            float endRad = (float) Math.toRadians(endAngleAnimated);

            int color = entry.color;
            if (color == Color.TRANSPARENT) {
                // got collapsed color (appendant to view order)
                int num = indexOfChild(this);
                // Falls back to position 0 if the segment is not yet a child.
                if (num == -1) {
                    num = 0;
                }
                // The alpha rises from 155 at index 0 to 255 at the last index. With the inset
                // counted, four children put index 1 at 255 − 200/3 = 189.
                int alpha = getChildCount() > 1 ? 255 - 100 * (getChildCount() - 1 - num) / (getChildCount() - 1) : 255;
                int fillColor0 = DisplayUtils.ColorUtils.withAlpha(fillColor, alpha);
                color = fillColor0;
            }

            // --

            canvas.translate(radius, radius);
            // The canvas origin is now the centre, so all coordinates below are offsets from it.
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(0);

            if (getAngleDifferenceAnimated() >= 360) {
                path.rewind();

                // Two circles in opposite directions make an annulus under the default winding
                // fill, so the clip keeps only the ring band.
                path.addCircle(0, 0, outerRadius, Path.Direction.CW);
                path.addCircle(0, 0, innerRadius, Path.Direction.CCW);
                canvas.clipPath(path);

                // Painting white first gives a translucent colour the same white base under it.
                paint.setColor(Color.WHITE);
                canvas.drawCircle(0, 0, outerRadius, paint);

                paint.setColor(color);
                canvas.drawCircle(0, 0, outerRadius, paint);

                return;
            }

            // -- draw arc
            path.rewind();

            // Points use (sin, −cos), so 0 degrees is 12 o'clock and angles run towards 3 o'clock.
            // arcTo counts from 3 o'clock, hence the −90 offset.
            if (counterClockwise) {
                path.moveTo((float) (innerRadius * Math.sin(startRad)),
                        (float) (-innerRadius * Math.cos(startRad)));

                path.lineTo((float) (outerRadius * Math.sin(startRad)),
                        (float) (-outerRadius * Math.cos(startRad)));
                bounds.set(-outerRadius, -outerRadius,
                        outerRadius, outerRadius);
                path.arcTo(bounds, (float) startAngleAnimated - 90f, (float) getAngleDifferenceAnimated());

                path.lineTo((float) (outerRadius * Math.sin(endRad)),
                        (float) (-outerRadius * Math.cos(endRad)));

                bounds.set(-innerRadius, -innerRadius,
                        innerRadius, innerRadius);
                path.arcTo(bounds, (float) endAngleAnimated - 90f, (float) (-getAngleDifferenceAnimated()));
            } else {
                // Mirrored points (−sin, −cos) run angles towards 9 o'clock; 270 − angle with a
                // negative outer sweep follows the same way round.
                path.moveTo((float) (-innerRadius * Math.sin(startRad)),
                        (float) (-innerRadius * Math.cos(startRad)));

                path.lineTo((float) (-outerRadius * Math.sin(startRad)),
                        (float) (-outerRadius * Math.cos(startRad)));

                bounds.set(-outerRadius, -outerRadius,
                        outerRadius, outerRadius);
                path.arcTo(bounds, (float) (270 - startAngleAnimated), (float) (-getAngleDifferenceAnimated()));

                path.lineTo((float) (-outerRadius * Math.sin(endRad)),
                        (float) (-outerRadius * Math.cos(endRad)));

                bounds.set(-innerRadius, -innerRadius,
                        innerRadius, innerRadius);
                path.arcTo(bounds, (float) (270 - endAngleAnimated), (float) (getAngleDifferenceAnimated()));
            }

            // Closes back to the inner starting point, giving outer arc, end edge, inner arc and
            // start edge.
            path.close();

            paint.setColor(Color.WHITE);
            canvas.drawPath(path, paint);

            paint.setColor(color);
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (animator.isRunning()) {
                // Touches are ignored while either animation runs.
                return false;
            }

            float x, y;
            final int action = event.getActionMasked();

            int pointerIndex = event.getActionIndex();
            int pointerId = event.getPointerId(pointerIndex);

            x = event.getX();
            y = event.getY();

            if (activePointerIndex >= 0) {
                try {
                    x = event.getX(activePointerIndex);
                    y = event.getY(activePointerIndex);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    activePointerIndex = pointerId;
                    x = event.getX(pointerId);
                    y = event.getY(activePointerIndex);

                    touchDownX = x;
                    touchDownY = y;

                    boolean hit = hitTest(x, y);

                    pressed = hit;
                    setPressed(pressed);
                    invalidate();

                    // Only a hit claims the gesture and receives the later events.
                    return pressed;

                case MotionEvent.ACTION_POINTER_UP:
                    if (pointerId == activePointerIndex) {
                        return false;
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    break;

                case MotionEvent.ACTION_UP:
                    setPressed(false);
                    invalidate();
                    float difference = (float) Math.sqrt((x - touchDownX) * (x - touchDownX) + (y - touchDownY) * (y - touchDownY));
                    // A click needs both the press and the release inside the slice.
                    if (pressed && hitTest(x, y)) {
                        performClick();
                    }
                    break;
            }
            return true;
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }

        /**
         * The shared entry object, so setEntries and getEntries see the same instance.
         */
        private Entry entry = new Entry();
        private double startAngle = 0.0;
        private double endAngle = 0.0;
        private double progress = 0.0;
        /**
         * slave and slaveDirectionBackwards pick the angle animation in getStartAngleAnimated and
         * getEndAngleAnimated; the click listener sets them.
         */
        private boolean slave = false;
        private boolean slaveDirectionBackwards = true;

        /**
         * Reused on every draw instead of allocated per frame.
         */
        private Path path = new Path();
        private RectF bounds = new RectF();
        private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        /**
         * Holds the pointer id taken on ACTION_DOWN.
         */
        private int activePointerIndex = MotionEvent.INVALID_POINTER_ID;
        private float touchDownX = 0.0F;
        private float touchDownY = 0.0F;
        private boolean pressed = false;
    }
}
