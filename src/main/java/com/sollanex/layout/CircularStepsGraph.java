/*
 * Draws a square, animated ring chart inside a FrameLayout: each Entry becomes a full-size
 * StepSegment child whose angular span is proportional to its weight and whose radial band depends
 * on its fraction and the inset ratio, with an optional centered inset view. setEntries builds the
 * segments and updateSegmentAngles assigns cumulative angles; onMeasure keeps everything square,
 * and getChildDrawingOrder with getDrawingRank decides layering. Segments hit-test touches
 * themselves so taps on their empty parts reach other stacked children. In selectable mode a tap
 * toggles selectedSegment and notifies the listener; otherwise it animates a shared progress from
 * 0 to 1 that expands the tapped segment to a full ring while the others collapse, and the next
 * touch on the graph animates back and clears the selection. One animator field serves every
 * animation, and segment touches are ignored while it runs.
 */
package com.sollanex.layout;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.location.DisplayUnits;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

@SuppressWarnings("ALL")
public class CircularStepsGraph extends FrameLayout {
    /**
     * Listener interface for callbacks on entry selection events.
     */
    public interface OnElementSelectedListener {
        /**
         * Called when the select animation starts.
         * @param element The selected element.
         */
        void onSelectionAnimationStart(StepSegment element);

        /**
         * Method for receiving deselect actions.
         */
        void onDeselectionAnimationStart();

        /**
         * Method for receiving select actions.
         * @param element The selected element.
         */
        void onElementSelected(StepSegment element);

        /**
         * Method for receiving selection cleared events.
         */
        void onSelectionCleared();
    }

    /**
     * StepSegment class. The individual rings.
     */
    public class StepSegment extends View {
        /**
         * The entry whose weight, fraction and color this segment draws; the constructor replaces
         * this default.
         */
        private Entry entry = new Entry();
        /**
         * Degrees measured clockwise from the top, set by updateSegmentAngles as a running sum of
         * weight shares; the hit test treats start as inclusive and end as exclusive.
         */
        private double startAngle = 0;
        private double endAngle = 0;
        /**
         * Shared animation progress kept in [0,1] by setAnimationProgress; 0 draws the resting
         * layout, 1 the fully expanded or collapsed state.
         */
        private double progress = 0;
        private boolean highlighted = false;
        /**
         * A slave is any segment other than the tapped one during the expand animation;
         * slaveDirectionBackwards chooses whether it collapses toward 0° (segments before the
         * tapped one) or toward 360° (segments after it).
         */
        private boolean slave = false;
        private boolean slaveDirectionBackwards = true;
        /**
         * -1 means no gesture yet; downX and downY hold where the press started so the release can
         * be checked against it, and pressed records whether that press landed on the segment.
         */
        private int activePointerId = -1;
        private float downX = 0;
        private float downY = 0;
        private boolean pressed = false;
        private boolean animating = false;

        public StepSegment(@NonNull Context context, @NonNull Entry entry) {
            super(context);
            this.entry = entry;
        }

        /**
         * Performs an expanded click test.
         * @param x X coordinate.
         * @param y Y coordinate.
         * @return Whether the click was within the segment radius.
         */
        private boolean hitTest(float x, float y) {
            // Works in center-relative coordinates with animated radii, so a press hits the band
            // as currently drawn. angleAt runs clockwise from the top, so a counter-clockwise
            // layout mirrors it to 360 − angle to compare with the stored startAngle and endAngle.
            float[] radii = getRadiiAnimated();
            double px = CircularStepsGraph.this.offsetX(x);
            double py = CircularStepsGraph.this.offsetY(y);
            double angle = angleAt(x, y);
            if (!clockwise) {
                angle = 360 - angle;
            }
            double radialDist = Math.sqrt(px * px + py * py);

            // Expand the hit test if the segment is only a few pixels
            if (radii[1] - radii[0] < DisplayUnits.dpToPx(getContext(), 25.0)) {
                // Example at density 2, where 25dp is 50px: a ring from 100 to 110px has center
                // 105, so the band becomes 90 (the smaller of 100 and 105 − 15) to 140 (105 + 35).
                float width = DisplayUnits.dpToPx(getContext(), 25.0);
                float center = (radii[0] + radii[1]) / 2f;
                // The band is at least 25dp wide and set off outward from the ring's middle: 7.5dp
                // inside (or the ring's own inner edge, if further in) and 17.5dp outside.
                radii[0] = Math.min(radii[0], center - 0.3f * width);
                radii[1] = center + 0.7f * width;
            }

            // A touch counts only inside both the angular range and the radial band; a false
            // result lets the touch pass on to other segments stacked over the same area.
            return angle >= startAngle && angle < endAngle &&
                    radialDist >= radii[0] && radialDist < radii[1];
        }

        /**
         * The condition holds only when slave and slaveDirectionBackwards are both set; then the
         * end shrinks toward 0 as progress rises, and with the start also going to 0 the segment
         * collapses at the top. Otherwise the end grows toward 360: endAngle 90 at progress 0.5
         * gives 90 + 0.5 × 270 = 225.
         */
        private double getEndAngleAnimated() {
            if (slave && (!slave || slaveDirectionBackwards))
                return endAngle - progress * endAngle > 360 ? 360 : endAngle - progress * endAngle;
            else {
                return endAngle + progress * (360 - endAngle) > 360 ? 360 : endAngle + progress * (360 - endAngle);
            }
        }

        private double getInnerRadiusAnimated() { return getRadiiAnimated()[0]; }

        private double getOuterRadiusAnimated() { return getRadiiAnimated()[1]; }

        /**
         * Returns the animated inner and outer radius of the segment.
         * @return Array of inner and outer radius.
         */
        private float[] getRadiiAnimated() {
            // The segment is as wide as the graph, so half its width is the outer radius;
            // insetRadius is the hole reserved for the inset view and rx is the ring depth left
            // for segments.
            float outerRadius = getWidth() / 2f;
            float insetRadius = (float) (insetRatio * outerRadius);
            float rx = outerRadius - insetRadius;
            if (outerAligned) {
                // Outer-aligned rings hug the outer edge and reach inward with fraction: width 400
                // and insetRatio 0.5 give outer 200, inset 100, rx 100, so fraction 0.4 yields
                // edge 160 and a band from 160 to 200. The int cast drops the sub-pixel part.
                float edge = (int) (outerRadius - entry.fraction * rx);
                if (animateRadii) {
                    // Grow the inner edge towards the inset, or towards the center if reversed.
                    float span = !reverseRadii ? edge - insetRadius : edge;
                    // Continuing the example, progress 0.5 moves the inner edge from 160 to 130,
                    // reaching the inset at 100 when progress is 1, or 0 when reversed; at
                    // progress 0 it equals the non-animated edge.
                    insetRadius = (float) (edge - progress * span);
                } else
                    insetRadius = edge;
            } else {
                // Inner-aligned rings start at the inset and grow outward: the same numbers give
                // edge 140 and a band from 100 to 140, and animation pushes the outer edge toward
                // 200.
                float edge = (int) (entry.fraction * rx + insetRadius);
                if (animateRadii) {
                    outerRadius = (float) (edge + progress * (outerRadius - edge)); // Bring the outer edge to the full radius.
                    if (reverseRadii) insetRadius = (float) (insetRadius - progress * insetRadius); // Bring inner edge to center.
                } else
                    outerRadius = edge;
            }
            // Index 0 is the inner radius and index 1 the outer; hitTest and onDraw rely on this
            // order.
            return new float[] { insetRadius, outerRadius };
        }

        private double getStartAngleAnimated() {
            // True only for a slave with slaveDirectionBackwards false, whose start moves toward
            // 360 to meet its end there. Otherwise the start falls toward 0, so startAngle 90 at
            // progress 0.5 gives 45. The tapped segment, not being a slave, runs from 0 to 360 at
            // progress 1 and fills the ring.
            if (slave && (!slave || !slaveDirectionBackwards))
                return startAngle + progress * (360 - startAngle) > 360 ? 360
                        : startAngle + progress * (360 - startAngle);
            else {
                return startAngle - progress * startAngle < 0 ? 0 : startAngle - progress * startAngle;
            }
        }

        /**
         * Returns the full length of the element.
         * @return Element angle difference
         */
        public double getAngleDifferenceAnimated() {
            // Reaches 360 only for the expanding segment at full progress, and onDraw switches to
            // a full-ring drawing at that point.
            return getEndAngleAnimated() - getStartAngleAnimated();
        }

        public double getAngleDifferenceRadians() {
            return Math.toRadians(getAngleDifferenceAnimated());
        }

        /**
         * Returns the current end angle of the arc.
         * @return End angle in radians.
         */
        public double getEndAngleRadians() {
            // Unlike getAngleDifferenceRadians, these return the resting angles and ignore
            // animation progress.
            return Math.toRadians(endAngle);
        }

        public Entry getEntry() {
            return entry;
        }

        /**
         * Returns the current start angle of the arc.
         * @return Start angle in radians.
         */
        public double getStartAngleRadians() {
            return Math.toRadians(startAngle);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();
            int r = width / 2;

            // The geometry assumes width equals height, so drawing is skipped before layout or
            // while the segment is not square.
            if (width == 0 || height == 0 || width != height) {
                return;
            }

            float[] radii = getRadiiAnimated();
            float innerR = radii[0];
            float outerR = radii[1];
            double startDeg = getStartAngleAnimated();
            double endDeg = getEndAngleAnimated();
            float startAngle = (float) Math.toRadians(startDeg);
            float endAngle = (float) Math.toRadians(endDeg);
            int color = entry.color;

            // Color 0 means none was set, so the accent color is used with an alpha that rises
            // with child index; getChildCount here is the graph's and includes the inset view.
            // With 4 children, index 0 gets 255 − 3 × 100 / 3 = 155 and index 3 gets 255.
            if (color == 0) {
                int index = CircularStepsGraph.this.indexOfChild(this);
                if (index == -1)
                    index = 0;
                int alpha = getChildCount() > 1
                        ? 255 - (getChildCount() - 1 - index) * 100 / (getChildCount() - 1)
                        : 255;
                color = DisplayUnits.ColorUtils.withAlpha(accentColor, alpha);
            }
            // Moves the origin to the center so all path math below is center-relative.
            canvas.translate(r, r);
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(0);
            // At 360° the start and end edges coincide, so the ring is drawn by clipping to an
            // annulus instead: the outer circle clockwise and the inner counter-clockwise make the
            // inner one a hole under the default non-zero winding fill.
            if (getAngleDifferenceAnimated() >= 360) {
                path.rewind();
                path.addCircle(0, 0, outerR, Path.Direction.CW);
                path.addCircle(0, 0, innerR, Path.Direction.CCW);
                canvas.clipPath(path);
                // Painting white first makes a translucent segment color show as a tint over white
                // rather than blending with whatever lies beneath it.
                paint.setColor(Color.WHITE);
                canvas.drawCircle(0, 0, outerR, paint);
                paint.setColor(color);
                canvas.drawCircle(0, 0, outerR, paint);
                return;
            }
            path.rewind();

            // Points use x = r·sin and y = −r·cos, so 0° is at the top and angles run clockwise on
            // screen; arcTo measures from the +x axis, hence the −90 offset. The path runs inner
            // start, outer start, outer arc, outer end, then the inner arc back.
            if (clockwise) {
                path.moveTo((float) (innerR * Math.sin(startAngle)), (float) (-innerR * Math.cos(startAngle)));
                path.lineTo((float) (outerR * Math.sin(startAngle)), (float) (-outerR * Math.cos(startAngle)));
                bounds.set(-outerR, -outerR, outerR, outerR);
                path.arcTo(bounds, (float) startDeg - 90, (float) getAngleDifferenceAnimated());
                path.lineTo((float) (outerR * Math.sin(endAngle)), (float) (-outerR * Math.cos(endAngle)));
                bounds.set(-innerR, -innerR, innerR, innerR);
                path.arcTo(bounds, (float) endDeg - 90, (float) -getAngleDifferenceAnimated());
            } else {
                // The counter-clockwise layout mirrors x, so each arc starts at 270 − angle and
                // the sweep signs flip.
                path.moveTo((float) (-innerR * Math.sin(startAngle)), (float) (-innerR * Math.cos(startAngle)));
                path.lineTo((float) (-outerR * Math.sin(startAngle)), (float) (-outerR * Math.cos(startAngle)));
                bounds.set(-outerR, -outerR, outerR, outerR);
                path.arcTo(bounds, (float) (270 - startDeg), (float) -getAngleDifferenceAnimated());
                path.lineTo((float) (-outerR * Math.sin(endAngle)), (float) (-outerR * Math.cos(endAngle)));
                bounds.set(-innerR, -innerR, innerR, innerR);
                path.arcTo(bounds, (float) (270 - endDeg), (float) getAngleDifferenceAnimated());
            }
            path.close();
            paint.setColor(Color.WHITE);
            canvas.drawPath(path, paint);
            paint.setColor(color);
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Touches are refused during an expand or collapse, so no new gesture can start
            // mid-animation.
            if (animator.isRunning()) {
                return false;
            }

            final int action = ev.getActionMasked();
            final int pointerIndex = ev.getActionIndex();
            final int pointerId = ev.getPointerId(pointerIndex);
            float x = ev.getX();
            float y = ev.getY();

            // Once a gesture is under way, coordinates are re-read with activePointerId; if that
            // throws, the exception is logged and the primary coordinates read above are kept.
            if (activePointerId >= 0) {
                try {
                    x = ev.getX(activePointerId);
                    y = ev.getY(activePointerId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    activePointerId = pointerId;
                    downX = ev.getX(pointerId);
                    downY = ev.getY(activePointerId);
                    // Returning false on a miss makes the parent offer the down event to its next
                    // child, which is how taps reach the segment actually under the finger among
                    // the stacked full-size segments.
                    pressed = hitTest(downX, downY);
                    setPressed(pressed);
                    invalidate();
                    return pressed;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting the tracked pointer during a multi-touch gesture ends handling
                    // without a click.
                    if (pointerId == activePointerId) {
                        return false;
                    }
                    break;
                case MotionEvent.ACTION_UP: {
                    setPressed(false);
                    invalidate();
                    float moveX = x - downX;
                    float moveY = y - downY;

                    double touchMovement = Math.sqrt(moveX * moveX + moveY * moveY);

                    // A click fires only when the press began on the segment and the release is
                    // still on it; movement in between is not checked.
                    if (pressed && hitTest(x, y)) {
                        performClick();
                    }
                }
            }
            return true;
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }

        /**
         * Called for every segment on each animation frame with the same value; clamping keeps
         * angles and radii between their resting and final values.
         */
        public void setAnimationProgress(double animation) {
            if (animation < 0) {
                animation = 0;
            }
            if (animation > 1) {
                animation = 1;
            }
            this.progress = animation;
            invalidate();
        }

        public void setSlave(boolean slave) {
            this.slave = slave;
        }

        public void setSlaveDirectionBackwards(boolean slaveDirectionBackwards) {
            this.slaveDirectionBackwards = slaveDirectionBackwards;
        }
    }

    /**
     * Class representing the properties of one graph segment.
     */
    public static class Entry {
        /**
         * weight sets the angular share; fraction sets the radial depth, with 0 meaning unset so
         * setEntries may distribute fractions; color 0 means use the accent color.
         */
        private String label = "";
        private int weight = 0;
        private double fraction = 0.0;
        private int color = 0;
        private int originalWeight = 0;
        private Object tag = null;

        public Entry() {
        }

        public Entry(String label, int weight) {
            this.label = label;
            setWeight(weight);
        }

        public Entry(String label, int weight, double fraction, int color) {
            this.label = label;
            setWeight(weight);
            setFraction(fraction);
            this.color = color;
        }

        public static ArrayList<Entry> createRandomEntries(int rMin, int rMax) {
            // Yields between rMin and rMax − 1 entries, exactly rMin when they are equal, with
            // values 3 to 9; (5, 7) gives 5 or 6 entries.
            return createRandomEntriesInRange(rMin, rMax, 3, 10);
        }

        public static ArrayList<Entry> createRandomEntriesInRange(int rMin, int rMax, int vMin, int vMax) {
            // Counts are forced to at least 1 and rMax to at least rMin; the truncating cast makes
            // the upper bound exclusive for both count and value unless min equals max.
            if (rMax < 1) {
                rMax = 1;
            }
            if (rMin < 1) {
                rMin = 1;
            }
            if (rMax < rMin) {
                rMax = rMin;
            }
            ArrayList<Entry> entries = new ArrayList<>();
            int count = (int) (rMin + Math.random() * (rMax - rMin));
            for (int i = 0; i < count; i++) {
                int value = (int) (vMin + Math.random() * (vMax - vMin));
                entries.add(new Entry("Value " + (i + 1), value));
            }
            return entries;
        }

        /**
         * Returns the attached object tag.
         *
         * @return The tag.
         */
        public Object getTag() { return tag; }

        /**
         * Sets the fill color.
         *
         * @param color The fill color.
         */
        public void setColor(int color) { this.color = color; }

        /**
         * Sets the fraction used for radial alignment.
         *
         * @param fraction Number in [0, 1].
         */
        public void setFraction(double fraction) {
            // A negative input becomes 0.07 rather than 0, while an exact 0 is kept and setEntries
            // treats it as unset; anything above 1 is capped at 1.
            if (fraction < 0) {
                fraction = 0.07;
            }
            if (fraction > 1) {
                fraction = 1;
            }
            this.fraction = fraction;
        }

        /**
         * Auxiliary method for binding anything to an entry.
         *
         * @param tag Anything.
         */
        public void setTag(Object tag) { this.tag = tag; }

        /**
         * Sets the weight.
         *
         * @param weight A weight for the segment.
         */
        public void setWeight(int weight) {
            // Each call writes originalWeight too, so through this setter the two always hold the
            // same value.
            this.weight = weight;
            originalWeight = weight;
        }
    }

    private final View.OnClickListener segmentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Receives clicks from every segment, as wired in setEntries. In selectable mode it
            // only toggles selectedSegment and notifies at once: tapping the selected segment
            // clears it, tapping another switches to that one.
            if (v instanceof StepSegment) {
                final StepSegment tempSegment = (StepSegment) v;
                if (selectable) {
                    if (selectedSegment == null) {
                        selectedSegment = tempSegment;
                        if (onElementSelectedListener != null) {
                            onElementSelectedListener.onElementSelected(tempSegment);
                        }
                    } else {
                        if (tempSegment.equals(selectedSegment)) {
                            selectedSegment = null;
                            if (onElementSelectedListener != null) {
                                onElementSelectedListener.onSelectionCleared();
                            }
                            return;
                        } else {
                            selectedSegment = tempSegment;
                            if (onElementSelectedListener != null) {
                                onElementSelectedListener.onElementSelected(tempSegment);
                            }
                        }
                    }
                } else {
                    // Non-selectable mode plays an expand animation instead, and a click during
                    // one is ignored.
                    if (animator.isRunning()) {
                        return;
                    }
                    if (animator.isRunning()) {
                        animator.cancel();
                    }
                    selectedSegment = (StepSegment) v;
                    // Children before the tapped segment collapse backwards toward 0°, those after
                    // it forwards toward 360°; the flag flips once the tapped segment is passed,
                    // and the inset is skipped. Tapping the third of five segments makes the first
                    // two backwards and the last two forwards.
                    boolean slaveBackward = true;
                    for (int i = 0; i < getChildCount(); i++) {
                        View child = getChildAt(i);

                        if (child instanceof StepSegment) {
                            StepSegment tempSegment2 = (StepSegment) child;
                            if (!child.equals(v)) {
                                tempSegment2.setSlave(true);
                                tempSegment2.setSlaveDirectionBackwards(slaveBackward);
                            } else {
                                tempSegment2.setSlave(false);
                                tempSegment2.setSlaveDirectionBackwards(true);
                                slaveBackward = false;
                            }
                        }
                    }

                    // Runs from the current shared progress to 1; a fresh animator replaces the
                    // field so isRunning checks elsewhere see this one.
                    animator = ValueAnimator.ofFloat((float) animationProgress, 1f);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            // The value is stored in the graph and pushed to every segment, so all
                            // rings move in step.
                            animationProgress = (float) animation.getAnimatedValue();
                            for (int i = 0; i < getChildCount(); i++) {
                                View child = getChildAt(i);
                                if (child instanceof StepSegment) {
                                    ((StepSegment) child).setAnimationProgress(animationProgress);
                                }
                            }
                        }
                    });
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationCancel(Animator animation) {
                            // ValueAnimator.cancel also calls onAnimationEnd afterwards; clearing
                            // the selection here keeps that end callback from reporting one.
                            selectedSegment = null;
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (selectedSegment != null && onElementSelectedListener != null) {
                                onElementSelectedListener.onElementSelected(selectedSegment);
                            }
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                            // The listener hears onSelectionAnimationStart when the expand begins
                            // and onElementSelected when it ends, both with the segment chosen
                            // above.
                            if (selectedSegment != null && onElementSelectedListener != null) {
                                onElementSelectedListener.onSelectionAnimationStart(selectedSegment);
                            }
                        }
                    });
                    animator.setDuration(animationDuration);
                    animator.start();
                }
            }
        }
    };
    /**
     * One animator for expand, collapse and setEntries; initAnimator gives it an empty instance so
     * isRunning can be called before any animation has run.
     */
    private ValueAnimator animator;

    private OnElementSelectedListener onElementSelectedListener;
    private View insetView = null;

    /**
     * minStepFraction and maxStepFraction bound auto-distributed fractions; insetRatio is the
     * inset's share of the graph size, used both for the inset radius and for the inset view's
     * measured size, so the two match.
     */
    private double minStepFraction = 0.1, maxStepFraction = 1, insetRatio = 0.5; // Fraction of width
    private int animationDuration = 350;
    /**
     * Persists between animations, so the collapse starts from wherever the expand left off.
     */
    private double animationProgress = 0;
    /**
     * animateRadii lets the radial band change with progress; reverseRadii sends the inner edge
     * toward the center instead of the inset.
     */
    private boolean animateRadii = true, reverseRadii = false;
    private int maxSize = 1000;
    /**
     * clockwise sets the angle direction for both drawing and hit tests; outerAligned anchors
     * rings at the outer edge; selectable chooses instant selection over animated expansion.
     */
    private boolean clockwise = false, outerAligned = true, selectable = true;
    private int accentColor = Color.argb(255, 13, 89, 117);

    /**
     * The selected or expanded segment, null when none; it affects drawing rank and whether
     * dispatchTouchEvent starts a collapse.
     */
    private StepSegment selectedSegment = null;
    /**
     * Shared by every segment's onDraw; each draw rewinds the path and resets bounds and paint
     * color before using them.
     */
    private Path path = new Path();
    private RectF bounds = new RectF();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Class constructor.
     *
     * @param context An Android context.
     * @param attrs   The attribute set.
     */
    public CircularStepsGraph(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // The indexes are positions within the R.styleable.CircularStepsGraph array. Each default
        // is the field's initial value.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CircularStepsGraph);
        insetRatio = (double) typedArray.getFloat(4, (float) insetRatio);
        outerAligned = typedArray.getBoolean(5, outerAligned);
        clockwise = typedArray.getBoolean(3, clockwise);
        selectable = typedArray.getBoolean(0, selectable);
        maxSize = (int) typedArray.getDimension(6, (float) maxSize);
        animateRadii = typedArray.getBoolean(2, animateRadii);
        reverseRadii = typedArray.getBoolean(1, reverseRadii);

        typedArray.recycle();
        initAnimator();
    }

    /**
     * Angular location of a coordinate within the element.
     * Position is referenced from the top of the element.
     *
     * @param x Screen X coordinate
     * @param y Screen Y coordinate
     * @return Angle in degrees.
     */
    private double angleAt(float x, float y) {
        // A point straight right of center gives atan2 0, so 90°; straight above, with dy negative
        // on screen, gives −90, so 0°. Adding 360 before the modulo keeps results in [0, 360).
        float dx = offsetX(x), dy = offsetY(y);
        return (Math.toDegrees(Math.atan2(dy, dx)) + 90f + 360f) % 360f;
    }

    /**
     * Returns the normalized X coordinate in relation to the center of the element.
     *
     * @param x X screen coordinate.
     * @return Normalized X coordinate.
     */
    private float offsetX(float x) {
        return x - getWidth() / 2f;
    }

    /**
     * Returns the normalized Y coordinate in relation to the center of the element.
     *
     * @param y Y screen coordinate.
     * @return Normalized Y coordinate.
     */
    private float offsetY(float y) {
        // Width serves both axes because onMeasure always makes the view square.
        return y - getWidth() / 2f;
    }

    private void initAnimator() {
        // Makes the framework call getChildDrawingOrder, so layering follows getDrawingRank
        // instead of child index.
        setChildrenDrawingOrderEnabled(true);
        animator = ValueAnimator.ofFloat();
        // Dark mode makes white the accent for segments without their own color.
        if (MainActivity.isDarkMode(getContext()))
            accentColor = Color.WHITE;
    }

    private void updateSegmentAngles() {
        // Angles are a running total of weight shares: weights 1, 1, 2 give 0–90, 90–180 and
        // 180–360. A positive total weight is assumed; only StepSegment children receive angles.
        double pos = 0;
        int totalWeight = 0;
        for (Entry e : getEntries()) {
            totalWeight += e.weight;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v instanceof StepSegment) {
                StepSegment segment = (StepSegment) v;
                double difference = segment.entry.weight / (double) totalWeight * 360f;
                segment.startAngle = pos;
                pos += difference;
                segment.endAngle = pos;
                segment.invalidate();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // With no selection, touches reach children normally.
        if (selectedSegment == null) {
            return super.dispatchTouchEvent(ev);
        }

        // In non-selectable mode a selection means a segment is expanded; any touch on the graph
        // then animates progress back to 0 and is consumed, and touches during that animation are
        // swallowed too. The slave flags from the expand are left in place, so segments retrace
        // their paths back.
        if (!selectable) {
            if (animator.isRunning()) {
                return true;
            }
            animator = ValueAnimator.ofFloat((float) animationProgress, 0f);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    animationProgress = (float) animation.getAnimatedValue();
                    for (int i = 0; i < getChildCount(); i++) {
                        View child = getChildAt(i);
                        if (child instanceof StepSegment) {
                            ((StepSegment) child).setAnimationProgress(animationProgress);
                        }
                    }
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The selection is cleared only when the collapse ends, which also happens
                    // after a cancel because end follows cancel.
                    selectedSegment = null;

                    if (onElementSelectedListener != null) {
                        onElementSelectedListener.onSelectionCleared();
                    }
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    if (onElementSelectedListener != null) {
                        onElementSelectedListener.onDeselectionAnimationStart();
                    }
                }
            });
            animator.setDuration(animationDuration);
            animator.start();

            return true;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // The framework passes a drawing position; return the child whose layer rank matches it.
        for (int c = 0; c < childCount; c++) {
            // For each drawing position the children are searched for that rank, a quadratic pass;
            // if no child holds the rank, the position itself is used.
            if (getDrawingRank(childCount, c) == i) {
                return c;
            }
        }
        return i;
    }

    /**
     * Returns the layer rank of the child at the given index.
     */
    private int getDrawingRank(int childCount, int i) {
        // Rank is drawing position, 0 at the bottom. With entries A, B, C, D plus the inset (5
        // children) and B selected: A 0, C 1, D 2, B 3, inset 4. Skipping the selected entry while
        // counting keeps ranks contiguous; other child types get 0.
        View child = getChildAt(i);
        if (child instanceof StepSegment) {
            final StepSegment tempSegment = (StepSegment) child;
            if (tempSegment.equals(selectedSegment)) {
                return getEntries().size() - 1; // Place selected segment on top most layer.
            }
            ArrayList<Entry> entries = getEntries();
            int index = 0;
            for (int j = 0; j < entries.size(); j++) {
                Entry e = entries.get(j);
                if (tempSegment.entry.equals(e)) {
                    return index;
                }
                if (selectedSegment == null || !selectedSegment.entry.equals(e)) {
                    index++;
                }
            }
        } else if (Objects.equals(child, insetView)) {
            return childCount - 1;
        }
        return 0;
    }

    public ArrayList<Entry> getEntries() {
        // A new list in child order that skips the inset view; changing the list leaves the
        // children alone, but its Entry objects are the ones the segments draw.
        ArrayList<Entry> entries = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view instanceof StepSegment)
                entries.add(((StepSegment) view).entry);
        }
        return entries;
    }

    /**
     * Returns the {@link OnElementSelectedListener} attached to this view.
     * @return This view's {@link OnElementSelectedListener}.
     */
    public OnElementSelectedListener getOnElementSelectedListener() {
        return onElementSelectedListener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only the first XML child is kept; the rest are removed, and that first one is re-added
        // through setInsetView so it gets centered params and is tracked as insetView.
        while (getChildCount() > 1) {
            removeViewAt(getChildCount() - 1);
        }
        if (getChildCount() > 0) {
            View inset = getChildAt(0);
            removeView(inset);
            setInsetView(inset);
        }
        // In the layout editor, random entries provide a preview.
        if (isInEditMode()) {
            setEntries(Entry.createRandomEntries(5, 7));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int mw = MeasureSpec.getMode(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int mh = MeasureSpec.getMode(heightMeasureSpec);
        // The graph is always a square of the smaller side, capped at maxSize, so 1080 × 1500 with
        // maxSize 1000 gives 1000; measure modes are not consulted.
        int s = Math.min(w, h);

        // Measure & Layout

        int sizeSpec = s > maxSize ? maxSize : s;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof StepSegment) {
                child.measure(MeasureSpec.makeMeasureSpec(sizeSpec, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(sizeSpec, MeasureSpec.EXACTLY));
            }
        }
        if (insetView != null) {
            // At insetRatio 0.5 and size 1000 the inset is 500 wide, and its centered gravity
            // places it exactly within the hole of radius insetRadius.
            int insetSize = (int) (insetRatio * sizeSpec);
            insetView.measure(MeasureSpec.makeMeasureSpec(insetSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(insetSize, MeasureSpec.EXACTLY));
        }
        this.setMeasuredDimension(sizeSpec, sizeSpec);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public void removeAllViews() {
        // Only StepSegment children are removed, so the inset survives; i steps back after each
        // removal because later children shift down one index.
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v instanceof StepSegment) {
                removeViewAt(i);
                i--;
            }
        }
    }

    public void setEntries(ArrayList<Entry> entries) {
        // Cancelling fires the running animator's cancel and end callbacks before the segments are
        // replaced.
        if (animator.isRunning()) {
            animator.cancel();
        }
        int zeroCount = 0;
        for (Entry e : entries) {
            if (e.fraction == 0)
                zeroCount++;
        }
        // With more than one unset fraction, every entry's fraction is overwritten with evenly
        // spaced values from minStepFraction to maxStepFraction: 4 entries give 0.1, 0.4, 0.7,
        // 1.0. This needs at least two entries, so size − 1 is never 0. The caller's entries are
        // modified in place.
        if(zeroCount > 1) for (int i = 0; i < entries.size(); i++) { // Auto distribute if there are different elements with no fraction.
            entries.get(i).fraction = minStepFraction + i * (maxStepFraction - minStepFraction) / (double) (entries.size() - 1);
        } else {
            // Otherwise the caller's list is sorted in place by ascending fraction, which also
            // sets the angular order of the segments.
            Collections.sort(entries, new Comparator<Entry>() {
                public int compare(Entry e1, Entry e2) {
                    return Double.compare(e1.fraction, e2.fraction);
                }
            });
        }
        if (insetView != null)
            insetView.bringToFront();
        removeAllViews();
        for (Entry e : entries) {
            // Each segment fills the whole graph, and its own hit test decides which part of it
            // responds to touch.
            StepSegment segment = new StepSegment(getContext(), e);
            segment.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            segment.setOnClickListener(segmentClickListener);
            addView(segment);
        }
        // Angles depend on the total weight, so they are assigned only after every segment is
        // added.
        updateSegmentAngles();
    }

    public void setInsetView(View child) {
        // Null is ignored. onMeasure gives the view its size, and the centered gravity places it
        // in the middle of the square.
        if (child == null) {
            return;
        }
        addView(child);
        insetView = child;
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        insetView.setLayoutParams(params);
        insetView.bringToFront();
        requestLayout();
    }

    /**
     * Sets an object to be registered as an {@link OnElementSelectedListener}
     * @param onElementSelectedListener An OnElementSelectedListener object.
     */
    public void setOnElementSelectedListener(OnElementSelectedListener onElementSelectedListener) {
        this.onElementSelectedListener = onElementSelectedListener;
    }
}
