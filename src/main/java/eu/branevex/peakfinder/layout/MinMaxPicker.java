/*
 * Draws a two-thumb range picker made of four stacked children: a track, a highlighted range bar
 * and two square thumbs. The selection is kept as two fractions, minValue and maxValue. onMeasure
 * sizes the children from the shorter side and the current values, and onLayout places them along
 * the longer side: horizontal when width >= height, vertical otherwise. onInterceptTouchEvent
 * claims downs that land on a thumb, and onTouchEvent ties up to two pointers to the thumbs. It
 * turns their movement into new fractions, snaps them to discrete points when set, clamps and
 * orders them, relayouts and notifies the range listener.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.TouchGestureHandler;

import java.util.ArrayList;
import java.util.Random;

/**
 * Two-sided value picker with Two overlapping thumbs.
 * Values range from 0.0 to 1.0
 * Emits ranged values double min - double max
 *
 */

public class MinMaxPicker extends FrameLayout {
    /**
     * Receives both fractions after setMin, setMax, setDiscreteMin and setDiscreteMax, and on
     * every drag move, whether or not the values changed.
     */
    public interface OnRangeChangeListener {
        void onRangeChanged(double min, double max);
    }

    public interface OnDiscreteRangeChangeListener {
    }

    /**
     * Any count below 2 means continuous values. A count of 2 or more makes drags snap to
     * multiples of 1/count and is the divisor in the discrete index methods.
     */
    private int discretePointsCount = 0;

    private OnRangeChangeListener rangeChangeListener;
    private OnDiscreteRangeChangeListener discreteRangeChangeListener;
    /**
     * Selection as fractions of the travel length. onMeasure and onLayout read these directly, so
     * a change shows only after requestLayout.
     */
    private double minValue = 0.0, maxValue = 1.0;
    private View minThumb, maxThumb;
    private View rangeView, trackView;
    //If false, min cannot push max
    private boolean pushOtherHandle = true;
    private boolean hasPendingTouch = false;
    /**
     * Field initializers run after the FrameLayout constructor, so getContext() already returns
     * the context here. The value is subtracted from the shorter side to get the track and range
     * thickness in onMeasure.
     */
    private float minThumbSize = DisplayUtils.dpToPx(getContext(), 10);
    /**
     * Ancestors that are told to stop intercepting touches while a drag is in progress, so a
     * scrolling container cannot take over the gesture.
     */
    private ArrayList<ViewGroup> disallowInterceptParents = new ArrayList<>();
    /**
     * Scratch rectangle reused for every thumb hit test instead of allocating one per event.
     */
    private Rect hitRect = new Rect();

    /**
     * Finger holding each thumb, or null when the thumb is free; a drag is in progress exactly
     * while either is non-null.
     */
    private TouchGestureHandler.Finger minTouch = null;
    private TouchGestureHandler.Finger maxTouch = null;
    /**
     * Fraction each thumb had when grabbed; move offsets are added to this, not to the current
     * value.
     */
    private double minTouchStart = 0, maxTouchStart = 0;

    public MinMaxPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.MinMaxPicker);
        // Attribute indices are positions in R.styleable.MinMaxPicker and must follow its
        // order.
        final int discretePointsCount = ta.getInt(2, this.discretePointsCount);
        // -1 marks an absent attribute; a pair is applied only when both of its ends are present.
        float min = ta.getFloat(4, -1);
        float max = ta.getFloat(3, -1);
        int discreteMin = ta.getInt(1, -1);
        int discreteMax = ta.getInt(0, -1);
        minThumbSize = ta.getDimension(8, minThumbSize);
        Drawable trackBg = ta.getDrawable(5);
        Drawable rangeBg = ta.getDrawable(6);
        Drawable thumb = ta.getDrawable(7);
        ta.recycle();

        // Applied before the discrete indices below, because setDiscreteMin and setDiscreteMax
        // divide by this count.
        setDiscretePointsCount(discretePointsCount);

        if (min > -1 && max > -1) {
            setMin(min);
            setMax(max);
        }

        if (discreteMin > -1 && discreteMax > -1) {
            setDiscreteMin(discreteMin);
            setDiscreteMax(discreteMax);
        }

        // Attribute drawables replace the defaults built in initViews; one thumb drawable is set
        // on both thumbs.
        if (trackBg != null)
            trackView.setBackground(trackBg);
        if (rangeBg != null)
            rangeView.setBackground(rangeBg);

        if (thumb != null) {
            minThumb.setBackground(thumb);
            maxThumb.setBackground(thumb);
        }
    }

    private void initViews() {
        // In the layout editor a random selection is shown, with min in [0, 0.39] and max in [0.5,
        // 0.99]. The listener is still null here, so nothing is notified.
        if (isInEditMode()) {
            Random random = new Random();
            double min = random.nextInt(40) / 100.0;
            double max = (50 + random.nextInt(50)) / 100.0;
            setMin(min);
            setMax(max);
        }

        trackView = new View(getContext());
        trackView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The corner radius far exceeds any view size, which gives the track and range bar fully
        // rounded ends.
        Drawable trackBg = new GradientDrawable();
        ((GradientDrawable) trackBg).setColor(getResources().getColor(R.color.grayLt));
        ((GradientDrawable) trackBg).setShape(GradientDrawable.RECTANGLE);
        ((GradientDrawable) trackBg).setCornerRadius(50000);
        trackView.setBackground(trackBg);
        // Children are added in the order track, range, min thumb, max thumb, and FrameLayout
        // draws them in that order, so the max thumb sits on top where the thumbs overlap.
        addView(trackView);

        rangeView = new View(getContext());
        rangeView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        Drawable rangeBg = new GradientDrawable();
        ((GradientDrawable) rangeBg).setColor(getResources().getColor(R.color.colorSecondary));
        ((GradientDrawable) rangeBg).setShape(GradientDrawable.RECTANGLE);
        ((GradientDrawable) rangeBg).setCornerRadius(50000);
        rangeView.setBackground(rangeBg);
        addView(rangeView);

        minThumb = new View(getContext());
        minThumb.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(minThumb);

        maxThumb = new View(getContext());
        maxThumb.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // This color is replaced by the oval drawable set on both thumbs at the end of this
        // method.
        maxThumb.setBackgroundColor(getResources().getColor(R.color.colorSecondary));
        addView(maxThumb);

        Drawable thumbBg = new GradientDrawable();
        ((GradientDrawable) thumbBg).setColor(getResources().getColor(R.color.colorSecondary));
        ((GradientDrawable) thumbBg).setShape(GradientDrawable.OVAL);
        ((GradientDrawable) thumbBg).setCornerRadius(500000);
        minThumb.setBackground(thumbBg);
        maxThumb.setBackground(thumbBg);
    }

    /**
     * Clamps to [0, 1], stores and notifies. It neither compares with minValue nor requests a
     * layout, so ordering and redraw are left to the caller.
     */
    private void setMax(double max) {
        if (max < 0)
            max = 0;
        if (max > 1)
            max = 1;
        this.maxValue = max;
        if (rangeChangeListener != null) {
            rangeChangeListener.onRangeChanged(minValue, maxValue);
        }
    }

    /**
     * Same clamping and notification as setMax, applied to the lower end.
     */
    private void setMin(double min) {
        if (min < 0)
            min = 0;
        if (min > 1)
            min = 1;
        minValue = min;
        if (rangeChangeListener != null) {
            rangeChangeListener.onRangeChanged(minValue, maxValue);
        }
    }

    /**
     * Null and repeated registrations are ignored, so each parent is told once per touch down and
     * once per touch up.
     */
    public void addDisallowInterceptParent(ViewGroup view) {
        if (view == null)
            return;
        if (disallowInterceptParents.contains(view) == false)
            disallowInterceptParents.add(view);
    }

    /**
     * Maps the fraction to an index as round(value * count) - 1, floored at 0. With count 10 and
     * maxValue 0.5 this gives round(5.0) - 1 = 4. With count 0 the result is always 0.
     */
    public int getDiscreteMax() {
        int result = (int) Math.round(maxValue * discretePointsCount) - 1;
        if (result < 0)
            result = 0;
        return result;
    }

    /**
     * Same mapping as getDiscreteMax applied to minValue: minValue 0.2 with count 10 gives 1.
     */
    public int getDiscreteMin() {
        int result = (int) Math.round(minValue * discretePointsCount) - 1;
        if (result < 0)
            result = 0;
        return result;
    }

    public int getDiscretePointsCount() {
        return discretePointsCount;
    }

    public double getMax() {
        return maxValue;
    }

    public double getMin() {
        return minValue;
    }

    public OnDiscreteRangeChangeListener getOnDiscreteRangeChangeListener() {
        return discreteRangeChangeListener;
    }

    public OnRangeChangeListener getOnRangeChangeListener() {
        return rangeChangeListener;
    }

    /**
     * Returns true only for a down inside either thumb's hit rectangle, which routes that gesture
     * to onTouchEvent; no other event is intercepted here.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        final int pointerIndex = ev.getActionIndex();
        int pointerId = ev.getPointerId(pointerIndex);

        final float x = ev.getX();
        final float y = ev.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                minThumb.getHitRect(hitRect);
                if (hitRect.contains((int) x, (int) y)) {
                    return true;
                }
                maxThumb.getHitRect(hitRect);
                if (hitRect.contains((int) x, (int) y)) {
                    return true;
                }
                break;
            default:
                break;
        }

        return false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = getWidth();
        int height = getHeight();
        final int minSide = Math.min(width, height);
        final int maxSide = Math.max(width, height);

        int trackLeft, trackTop, trackRight, trackBottom;
        int rangeLeft, rangeTop, rangeRight, rangeBottom;
        int minThumbLeft, minThumbTop, minThumbRight, minThumbBottom;
        int maxThumbLeft, maxThumbTop, maxThumbRight, maxThumbBottom;

        // Thumbs are minSide squares, so a thumb centre travels maxSide - minSide pixels, starting
        // half a thumb in. The range bar starts at minSide / 2 plus minValue times the travel, so
        // its ends meet the thumb centres. Example at 300 x 40 with min 0.25 and max 0.75: travel
        // is 260, the min thumb's left edge is 65 (centre 85), the range runs from 85 to 85 + 130
        // = 215, and the max thumb's left edge is 195 (centre 215).
        if (width >= height) {//HORIZONTAL
            //track
            trackLeft = (int) (minSide / 2.0);
            trackTop = (height - trackView.getMeasuredHeight()) / 2;
            trackRight = trackLeft + trackView.getMeasuredWidth();
            trackBottom = trackTop + trackView.getMeasuredHeight();
            trackView.layout(trackLeft, trackTop, trackRight, trackBottom);
            //range
            rangeLeft = (int) ((minSide / 2.0) + minValue * (maxSide - minSide));
            rangeTop = (height - rangeView.getMeasuredHeight()) / 2;
            rangeRight = rangeLeft + rangeView.getMeasuredWidth();
            rangeBottom = rangeTop + rangeView.getMeasuredHeight();
            rangeView.layout(rangeLeft, rangeTop, rangeRight, rangeBottom);
            //minThumb
            minThumbLeft = (int) (minValue * (maxSide - minSide));
            minThumbTop = (height - minThumb.getMeasuredHeight()) / 2;
            minThumbRight = minThumbLeft + minThumb.getMeasuredWidth();
            minThumbBottom = minThumbTop + minThumb.getMeasuredHeight();
            minThumb.layout(minThumbLeft, minThumbTop, minThumbRight, minThumbBottom);
            //maxThumb
            maxThumbLeft = (int) (maxValue * (maxSide - minSide));
            // Uses minThumb's measured size for the max thumb; onMeasure gives both thumbs the
            // same minSide square, so the numbers match.
            maxThumbTop = (height - minThumb.getMeasuredHeight()) / 2;
            maxThumbRight = maxThumbLeft + minThumb.getMeasuredWidth();
            maxThumbBottom = maxThumbTop + minThumb.getMeasuredHeight();
            maxThumb.layout(maxThumbLeft, maxThumbTop, maxThumbRight, maxThumbBottom);
        }
        else {//VERTICAL
            //track
            trackLeft = (width - trackView.getMeasuredWidth()) / 2;
            // Same calculation as the horizontal case, done along y, with minValue at the top and
            // values growing downward.
            trackTop = (int) (minSide / 2.0);
            trackRight = trackLeft + trackView.getMeasuredWidth();
            trackBottom = trackTop + trackView.getMeasuredHeight();
            trackView.layout(trackLeft, trackTop, trackRight, trackBottom);
            //range
            rangeLeft = (width - rangeView.getMeasuredWidth()) / 2;
            rangeTop = (int) ((minSide / 2.0) + minValue * (maxSide - minSide));
            rangeRight = rangeLeft + rangeView.getMeasuredWidth();
            rangeBottom = rangeTop + rangeView.getMeasuredHeight();
            rangeView.layout(rangeLeft, rangeTop, rangeRight, rangeBottom);
            //minThumb
            minThumbLeft = (width - minThumb.getMeasuredWidth()) / 2;
            minThumbTop = (int) (minValue * (maxSide - minSide));
            minThumbRight = minThumbLeft + minThumb.getMeasuredWidth();
            minThumbBottom = minThumbTop + minThumb.getMeasuredHeight();
            minThumb.layout(minThumbLeft, minThumbTop, minThumbRight, minThumbBottom);
            //maxThumb
            maxThumbLeft = (width - minThumb.getMeasuredWidth()) / 2;
            maxThumbTop = (int) (maxValue * (maxSide - minSide));
            maxThumbRight = maxThumbLeft + minThumb.getMeasuredWidth();
            maxThumbBottom = maxThumbTop + minThumb.getMeasuredHeight();
            maxThumb.layout(maxThumbLeft, maxThumbTop, maxThumbRight, maxThumbBottom);
        }
    }

    /**
     * Takes the spec sizes as the view's size whatever the spec mode, and measures the children
     * from them. The range bar length depends on the current values, so every value change must be
     * followed by requestLayout.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int minSide = Math.min(width, height);
        int maxSide = Math.max(width, height);

        // Track thickness is the shorter side minus minThumbSize, or 5% of that side when
        // minThumbSize is not smaller than it. Example: a 40 px side with a 10 px gap gives 30 px,
        // while a 50 px gap gives 40 - 38 = 2 px.
        int trackWidth = (int) (minSide - ((minThumbSize >= minSide) ? 0.95f * minSide : minThumbSize));
        // Range length is the selected fraction of the travel, for example (0.75 - 0.25) * 260 =
        // 130 px.
        int rangeWidth = (int) ((maxValue - minValue) * (maxSide - minSide));

        if (width >= height) {
            trackView.measure(MeasureSpec.makeMeasureSpec(maxSide - minSide, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(trackWidth, MeasureSpec.EXACTLY));
            rangeView.measure(MeasureSpec.makeMeasureSpec(rangeWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(trackWidth, MeasureSpec.EXACTLY));
        }
        else {
            trackView.measure(MeasureSpec.makeMeasureSpec(trackWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(maxSide - minSide, MeasureSpec.EXACTLY));
            rangeView.measure(MeasureSpec.makeMeasureSpec(trackWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(rangeWidth, MeasureSpec.EXACTLY));
        }

        // Each thumb is a square as large as the shorter side.
        minThumb.measure(MeasureSpec.makeMeasureSpec(minSide, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(minSide, MeasureSpec.EXACTLY));
        maxThumb.measure(MeasureSpec.makeMeasureSpec(minSide, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(minSide, MeasureSpec.EXACTLY));

        this.setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;

        int width = getWidth();
        int height = getHeight();
        int minSide = Math.min(width, height);

        int action = event.getActionMasked();
        int pointerId = event.getPointerId(event.getActionIndex());
        float x = event.getX();
        float y = event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Stops registered ancestors from intercepting so they cannot steal the drag, then
                // drops any fingers left from an earlier gesture.
                for (ViewGroup vg : disallowInterceptParents)
                    vg.requestDisallowInterceptTouchEvent(true);
                minTouch = null;
                maxTouch = null;
                // The min thumb is tested first, so where both hit rectangles cover the point, the
                // min thumb is grabbed.
                minThumb.getHitRect(hitRect);
                if (hitRect.contains((int) x, (int) y)) {
                    minTouch = new TouchGestureHandler.Finger(event);
                    minTouchStart = minValue;
                    break;
                }
                maxThumb.getHitRect(hitRect);
                if (hitRect.contains((int) x, (int) y)) {
                    maxTouch = new TouchGestureHandler.Finger(event);
                    maxTouchStart = maxValue;
                    break;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // An added pointer is tested at its own coordinates and may take only a thumb that
                // is not already held.
                float x2 = event.getX(event.findPointerIndex(pointerId));
                float y2 = event.getY(event.findPointerIndex(pointerId));

                minThumb.getHitRect(hitRect);
                if (minTouch == null && hitRect.contains((int) x2, (int) y2)) {
                    minTouch = new TouchGestureHandler.Finger(event);
                    minTouchStart = minValue;
                    break;
                }
                maxThumb.getHitRect(hitRect);
                if (maxTouch == null && hitRect.contains((int) x2, (int) y2)) {
                    maxTouch = new TouchGestureHandler.Finger(event);
                    maxTouchStart = maxValue;
                    break;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Releases the ancestors and both thumbs when the last pointer lifts, then
                // relayouts.
                for (ViewGroup vg : disallowInterceptParents)
                    vg.requestDisallowInterceptTouchEvent(false);
                minTouch = null;
                maxTouch = null;
                requestLayout();
                break;
            case MotionEvent.ACTION_MOVE:
                // New fraction = fraction at grab time + finger delta / full width (or height when
                // vertical). Example: grabbed at 0.2 with a 60 px delta and width 300 gives 0.2 +
                // 0.2 = 0.4.
                if (minTouch != null) {
                    minTouch.updatePosition(event);
                    minValue = minTouchStart + ((width >= height) ?
                            minTouch.getDeltaX() / (double) width : minTouch.getDeltaY() / (double) height);
                }
                if (maxTouch != null) {
                    maxTouch.updatePosition(event);
                    maxValue = maxTouchStart + ((width >= height) ?
                            maxTouch.getDeltaX() / (double) width : maxTouch.getDeltaY() / (double) height);
                }
                //Discrete
                if (discretePointsCount >= 2) {
                    // With count 4, 0.4 * 4 = 1.6 rounds to 2, which gives 0.5. Snapping runs
                    // before clamping, so both values end on a multiple of 1/count.
                    minValue = Math.round(minValue * discretePointsCount) / (double) discretePointsCount;
                    maxValue = Math.round(maxValue * discretePointsCount) / (double) discretePointsCount;
                }
                //Validate
                if (minValue < 0) minValue = 0;
                // Clamped into [0, 1] after snapping.
                if (minValue > 1) minValue = 1;
                if (maxValue < 0) maxValue = 0;
                if (maxValue > 1) maxValue = 1;
                // When the thumbs cross, pushOtherHandle decides which value wins: if it is true,
                // max is raised to min; otherwise min is lowered to max. Either way minValue <=
                // maxValue holds after every move.
                if (minValue > maxValue) {
                    if (pushOtherHandle)
                        maxValue = minValue;
                    else
                        minValue = maxValue;
                }
                // The relayout makes onMeasure and onLayout read the new values; the listener then
                // gets them on every move event.
                requestLayout();

                if (rangeChangeListener != null) {
                    rangeChangeListener.onRangeChanged(minValue, maxValue);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Only the thumb held by the lifted pointer is released; the other thumb keeps
                // dragging.
                if (minTouch != null && minTouch.pointerId == pointerId) {
                    minTouch = null;
                }
                if (maxTouch != null && maxTouch.pointerId == pointerId) {
                    maxTouch = null;
                }
                break;
        }

        // Returning false for a down that misses both thumbs leaves the gesture unconsumed, so its
        // later events are not delivered here.
        return (minTouch != null || maxTouch != null) || handled;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Sets maxValue to index / count, clamped to [0, 1]. If that target is below minValue,
     * pushOtherHandle either lowers minValue to match or holds max at minValue. Example with count
     * 10, index 3 and min 0.5: with pushing both become 0.3, without it max stays at 0.5.
     */
    public void setDiscreteMax(int index) {
        double target = (index / (double) discretePointsCount);
        if (target < 0)
            target = 0;
        if (target > 1)
            target = 1;
        if (target < minValue)
            if (pushOtherHandle)
                minValue = target;
            else
                target = minValue;
        maxValue = target;
        requestLayout();
        if (rangeChangeListener != null) {
            rangeChangeListener.onRangeChanged(minValue, maxValue);
        }
    }

    /**
     * Mirror of setDiscreteMax for the lower end: a target above maxValue either raises maxValue
     * or is cut back to it.
     */
    public void setDiscreteMin(int index) {
        double target = (index / (double) discretePointsCount);
        if (target < 0)
            target = 0;
        if (target > 1)
            target = 1;
        if (target > maxValue)
            if (pushOtherHandle)
                maxValue = target;
            else
                target = maxValue;
        minValue = target;
        requestLayout();
        if (rangeChangeListener != null) {
            rangeChangeListener.onRangeChanged(minValue, maxValue);
        }
    }

    /**
     * Counts below 2 are ignored and the previous count stays. Re-running setMin and setMax only
     * re-clamps the current values and notifies the listener; the values are snapped on the next
     * drag move.
     */
    public void setDiscretePointsCount(int count) {
        if (count < 2)
            return;
        this.discretePointsCount = count;
        setMin(minValue);
        setMax(maxValue);
    }

    public void setOnDiscreteRangeChangeListener(OnDiscreteRangeChangeListener listener) {
        this.discreteRangeChangeListener = listener;
    }

    public void setOnRangeChangeListener(OnRangeChangeListener listener) {
        this.rangeChangeListener = listener;
    }
}
