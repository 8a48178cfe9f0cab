/*
 * A two-thumb range picker that lays itself out horizontally when it is at least as wide as tall,
 * and vertically otherwise. Both thumbs hold a fraction in [0, 1]. Once a point count of at least
 * 2 is set, each fraction snaps to an index. Touch input picks a thumb on press and turns pointer
 * moves into fractions through setMin and setMax, which notify the listener. It then calls
 * requestLayout, so that onMeasure sizes the selected range from the gap between thumbs and
 * onLayout places every child from the stored fractions. Each thumb is a square whose side is the
 * shorter dimension, and the track is inset by half of it at each end.
 */
package eu.branevex.peakfinder.layouts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.StyleAttrs;
import eu.branevex.peakfinder.util.DensityUtils;

import java.util.Random;

public class MinMaxPicker extends FrameLayout {

    /**
     * Visual style for the track, range and thumbs, stored as an int so it can come from a styled
     * attribute.
     */
    public enum CornerStyle {
        ROUNDED(0),
        SQUARED(1);

        public int value = 0;

        CornerStyle(int val) {
            this.value = val;
        }

        /**
         * Any int that matches neither constant falls back to SQUARED.
         */
        public static CornerStyle fromValue(int value) {
            for (CornerStyle style : CornerStyle.values())
                if (style.value == value)
                    return style;
            return SQUARED;
        }
    }

    /**
     * Receives every change made through setMin and setMax. The discrete callback carries the
     * indices and the point count, and the continuous one carries both fractions.
     */
    public interface InteractionListener {
        void      onDiscreteChanged(int newMin, int newMax, int allPoints);
        void      onContinuousChanged(double newMin, double newMax);
    }

    /**
     * Read from attributes before initViews runs, because initViews picks drawable shapes and
     * height ratios from it.
     */
    private       CornerStyle                     cornerStyle				= CornerStyle.ROUNDED;
    private       View                            track, selectedRange, minThumb, maxThumb;
    /**
     * Thickness of the track and of the selected range, as a fraction of the cross-axis size of
     * the view. For example, a 50 px tall horizontal picker with ratio 0.4 gets a 20 px track.
     */
    private       double                          trackHeightRatio 			= 0.4,
                                                  rangeHeightRatio 			= 0.4;

    /**
     * Values below 2 mean continuous mode. At 2 or more, fractions are index / (pointsCount - 1).
     */
    private       int                             pointsCount          		= 0;
    private       double                          minValue = 0.0, maxValue = 1.0;
    private       int                             discreteMinIndex = 0, discreteMaxIndex = 1;
    private       InteractionListener             interactionListener;
    /**
     * When true, a horizontal drag of one thumb past the other drags the other thumb along instead
     * of stopping.
     */
    private       boolean                         thumbsCanCross      		= true;

    private       boolean                         tapToSnap                   = false;

    public        double                          getMin() {
        return minValue;
    }
    public        double                          getMax() {
        return maxValue;
    }
    /**
     * Reports 2 when the count is below 2; the stored count and the current mode stay as they
     * are.
     */
    public        int                             getDiscretePointsCount() {
        if (pointsCount < 2)
            return 2;
        return pointsCount;
    }
    public        int                             getDiscreteMin() {
        return discreteMinIndex;
    }
    public        int                             getDiscreteMax() {
        return discreteMaxIndex;
    }

    /**
     * -1 when no thumb is held, 0 for the min thumb and 1 for the max thumb. It is set on press
     * and cleared on release.
     */
    private       int                  			activeThumb 				= -1;
    /**
     * Press position, kept so that the release can be tested against the touch slop to detect a
     * tap.
     */
    private       int                             downX                       = 0,
                                                  downY                       = 0;

    /**
     * Clamps to [0, 1]. In discrete mode it snaps to the nearest index. For example, with 5 points
     * and n = 0.6, round(2.4) gives index 2, so minValue becomes 0.5. The order against maxValue
     * is not enforced here; callers handle crossing.
     */
    private void setMin(double n) {
        if (n < 0)
            n = 0;
        if (n > 1.0)
            n = 1.0;

        int dim = Math.min(getWidth(), getHeight());
        if (pointsCount >= 2) {
            // Rounding the fraction times the last index gives the nearest point; storing the
            // snapped fraction back keeps the thumb on that point.
            int minIndex = (int) Math.round(n * (pointsCount - 1));
            discreteMinIndex = minIndex;
            minValue = (double) discreteMinIndex / (pointsCount - 1);
            if (interactionListener != null)
                interactionListener.onDiscreteChanged(minIndex, discreteMaxIndex, pointsCount);
        } else {
            minValue = n;

            if (interactionListener != null)
                interactionListener.onContinuousChanged(minValue, maxValue);
        }
    }

    /**
     * Mirror of setMin for the upper thumb, with the same clamping and snapping. It reports the
     * current min index or fraction together with the new max.
     */
    private void setMax(double n) {
        if (n < 0)
            n = 0;
        if (n > 1.0)
            n = 1.0;

        int dim = Math.min(getWidth(), getHeight());
        if (pointsCount >= 2) {
            int maxIndex = (int) Math.round(n * (pointsCount - 1));
            discreteMaxIndex = maxIndex;
            maxValue = (double) discreteMaxIndex / (pointsCount - 1);
            if (interactionListener != null)
                interactionListener.onDiscreteChanged(discreteMinIndex, maxIndex, pointsCount);
        } else {
            maxValue = n;

            if (interactionListener != null)
                interactionListener.onContinuousChanged(minValue, maxValue);
        }
    }

    public MinMaxPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attribute values are read by fixed index into StyleAttrs.MIN_MAX_PICKER. Each index is
        // mapped below to the field it feeds.
        TypedArray a = getContext().obtainStyledAttributes(attrs, StyleAttrs.MIN_MAX_PICKER);

        cornerStyle = CornerStyle.fromValue(a.getInt(8, cornerStyle.value));
        int discretePointsCount = a.getInt(2, 0);
        int discreteMin = a.getInt(1, 0);
        int discreteMax = a.getInt(0, 1);
		trackHeightRatio = a.getFloat(4, (float) trackHeightRatio);
		rangeHeightRatio = a.getFloat(6, (float) rangeHeightRatio);

		Drawable trackDrawable = a.getDrawable(3);
        Drawable rangeDrawable = a.getDrawable(5);
        Drawable thumbDrawable = a.getDrawable(7);

        // Creates the child views before anything requests layout or sets their backgrounds. With
        // ROUNDED style it also replaces the two height ratios just read.
        initViews();

        double min = a.getFloat(10, (float) minValue);
        double max = a.getFloat(9, (float) maxValue);

        // Every attribute, drawables included, is read before recycling, since the TypedArray must
        // not be used afterwards.
        a.recycle();

        // While pointsCount is still 0, these store plain fractions. setDiscretePointsCount then
        // snaps them, and the explicit indices set after it take final effect. No listener is
        // attached yet, so no callbacks fire during construction.
        setMin(min);
        setMax(max);
        setDiscretePointsCount(discretePointsCount);
        setDiscreteMin(discreteMin);
        setDiscreteMax(discreteMax);

        // Custom drawables from attributes replace the default GradientDrawables built in
        // initViews.
        if (trackDrawable != null)
        	track.setBackground(trackDrawable);
        if (rangeDrawable != null)
            selectedRange.setBackground(rangeDrawable);
        if (thumbDrawable != null) {
            minThumb.setBackground(thumbDrawable);
            maxThumb.setBackground(thumbDrawable);
        }
    }

    /**
     * Builds four full-size children in drawing order: track, selected range, min thumb and max
     * thumb. Their real sizes come from onMeasure.
     */
    private void initViews() {
        // isInEditMode is true in a layout editor. There the picker gets random preview values: a
        // min in [0, 0.39] and a max in [0.5, 0.99].
        if (isInEditMode()) {
            Random rand = new Random();
            double min = rand.nextInt(40) / 100.0;
            double max = (50 + rand.nextInt(50)) / 100.0;
            setMin(min);
            setMax(max);
        }

        if (cornerStyle == CornerStyle.ROUNDED) {
			rangeHeightRatio = 0.4;
			trackHeightRatio = 0.4;
		}

        track = new View(getContext());
        track.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(track);

        GradientDrawable trackDrawable = new GradientDrawable();
        trackDrawable.setColor(getResources().getColor(R.color.ltGray));
		if (cornerStyle == CornerStyle.ROUNDED) {
			trackDrawable.setShape(GradientDrawable.RECTANGLE);
			// A radius far larger than the view gives the rectangle fully rounded ends.
			trackDrawable.setCornerRadius(50000.0f);
		} else if (cornerStyle == CornerStyle.SQUARED) {
			trackDrawable.setShape(GradientDrawable.RECTANGLE);
		}
        track.setBackground(trackDrawable);

        selectedRange = new View(getContext());
        selectedRange.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(selectedRange);

        GradientDrawable selectedRangeDrawable = new GradientDrawable();
        selectedRangeDrawable.setColor(getResources().getColor(R.color.colorAccent));
		if (cornerStyle == CornerStyle.ROUNDED) {
			selectedRangeDrawable.setShape(GradientDrawable.RECTANGLE);
			selectedRangeDrawable.setCornerRadius(50000.0f);
		} else if (cornerStyle == CornerStyle.SQUARED) {
			selectedRangeDrawable.setShape(GradientDrawable.RECTANGLE);
		}
        selectedRange.setBackground(selectedRangeDrawable);

        minThumb = new View(getContext());
        minThumb.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(minThumb);
        maxThumb = new View(getContext());
        maxThumb.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        maxThumb.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        addView(maxThumb);

        GradientDrawable thumbDrawable = new GradientDrawable();
        thumbDrawable.setColor(getResources().getColor(R.color.colorAccent));
		if (cornerStyle == CornerStyle.ROUNDED) {
			thumbDrawable.setShape(GradientDrawable.OVAL);
			thumbDrawable.setCornerRadius(500000.0f);
		} else if (cornerStyle == CornerStyle.SQUARED) {
			thumbDrawable.setShape(GradientDrawable.RECTANGLE);
			thumbDrawable.setCornerRadius(DensityUtils.dpToPx(getContext(), 2.0));
		}
        // Both thumbs share one drawable instance, so any state change on it shows on both.
        minThumb.setBackground(thumbDrawable);
        maxThumb.setBackground(thumbDrawable);
    }

    @Override
    protected void        onLayout(boolean changed, int left, int top, int right, int bottom) {
        int w = getWidth();
        int h = getHeight();

        int points = pointsCount;
        double minPos = minValue;
        double maxPos = maxValue;

        int dim = Math.min(w, h);
        int dim2 = Math.max(w, h);

        int minleft = 0,
            mintop = 0,
            minright = 0,
            minbottom = 0,
            maxleft = 0,
            maxtop = 0,
            maxright = 0,
            maxbottom = 0;

        if (w >= h) {
            //horizontal orientation
            //track
            int trackLeftRight = (int)(dim / 2.0),
                trackTop = (h - track.getMeasuredHeight()) / 2,
                trackRight = trackLeftRight + track.getMeasuredWidth(),
                trackBottom = trackTop + track.getMeasuredHeight();
            track.layout(trackLeftRight, trackTop, trackRight, trackBottom);
            //selected part
            int selectedLeft = (int)(dim / 2.0 + minPos * (dim2 - dim)),
                selectedTop = (h - selectedRange.getMeasuredHeight()) / 2,
                selectedRight = selectedLeft + selectedRange.getMeasuredWidth(),
                selectedBottom = selectedTop + selectedRange.getMeasuredHeight();
            selectedRange.layout(selectedLeft, selectedTop, selectedRight, selectedBottom);
            //min thumb
            minleft = (int)(minPos * (dim2 - dim));
            mintop = (h - minThumb.getMeasuredHeight()) / 2;
            minright = minleft + minThumb.getMeasuredWidth();
            minbottom = mintop + minThumb.getMeasuredHeight();
            minThumb.layout(minleft, mintop, minright, minbottom);
            //max thumb
            maxleft = (int)(maxPos * (dim2 - dim));
            // Only the along-axis start of the max thumb differs by orientation. Its right and
            // bottom edges are computed once after the branch.
            maxtop = (h - minThumb.getMeasuredHeight()) / 2;
        } else {
            //vertical orientation
            //track
            int trackLeft = (w - track.getMeasuredWidth()) / 2,
                trackTopBottom = (int)(dim / 2.0),
                trackRight = trackLeft + track.getMeasuredWidth(),
                trackBottom = trackTopBottom + track.getMeasuredHeight();
            track.layout(trackLeft, trackTopBottom, trackRight, trackBottom);
            //selected part
            int selectedLeft = (w - selectedRange.getMeasuredWidth()) / 2,
                selectedTop = (int)(dim / 2.0 + minPos * (dim2 - dim)),
                selectedRight = selectedLeft + selectedRange.getMeasuredWidth(),
                selectedBottom = selectedTop + selectedRange.getMeasuredHeight();
            selectedRange.layout(selectedLeft, selectedTop, selectedRight, selectedBottom);
            //min thumb
            minleft = (w - minThumb.getMeasuredWidth()) / 2;
            mintop = (int)(minPos * (dim2 - dim));
            minright = minleft + minThumb.getMeasuredWidth();
            minbottom = mintop + minThumb.getMeasuredHeight();
            minThumb.layout(minleft, mintop, minright, minbottom);
            //max thumb
            maxleft = (w - minThumb.getMeasuredWidth()) / 2;
            maxtop = (int)(maxPos * (dim2 - dim));
        }

        maxright = maxleft + minThumb.getMeasuredWidth();
        maxbottom = maxtop + minThumb.getMeasuredHeight();
        maxThumb.layout(maxleft, maxtop, maxright, maxbottom);
    }

    @Override
    protected void        onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        int modeW = MeasureSpec.getMode(widthMeasureSpec);
        int modeH = MeasureSpec.getMode(heightMeasureSpec);

        int dim = Math.min(w, h);
        int dim2 = Math.max(w, h);

        // The range length is this fraction of the travel length. In discrete mode it comes from
        // the indices, for example (3 - 1) / 4 = 0.5 with 5 points.
        double differencePoints = maxValue - minValue;
        if (pointsCount >= 2) {
            differencePoints = (double)(discreteMaxIndex - discreteMinIndex) / (pointsCount - 1);
        }

        if (w >= h) {
            //horizontal orientation
            track.measure(MeasureSpec.makeMeasureSpec(w - dim, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (h * trackHeightRatio), MeasureSpec.EXACTLY));
            selectedRange.measure(MeasureSpec.makeMeasureSpec((int) (differencePoints * (dim2 - dim)), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (h * rangeHeightRatio), MeasureSpec.EXACTLY));
        } else {
            //vertical orientation
            track.measure(MeasureSpec.makeMeasureSpec((int) (w * trackHeightRatio), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h - dim, MeasureSpec.EXACTLY));
            selectedRange.measure(MeasureSpec.makeMeasureSpec((int) (w * rangeHeightRatio), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (differencePoints * (dim2 - dim)), MeasureSpec.EXACTLY));
        }

        minThumb.measure(MeasureSpec.makeMeasureSpec(dim, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dim, MeasureSpec.EXACTLY));
        maxThumb.measure(MeasureSpec.makeMeasureSpec(dim, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dim, MeasureSpec.EXACTLY));

        setMeasuredDimension(w, h);
    }

    @Override
    public boolean        onTouchEvent(MotionEvent event) {
        int w = getWidth();
        int h = getHeight();

        int dim = Math.min(w, h);

        int touchAction = event.getActionMasked();
        int x = (int)event.getX(),
            y = (int)event.getY();
        Log.d(getClass().getSimpleName(), "x: " + x + ", " + y);

        if (touchAction == MotionEvent.ACTION_DOWN) {
            activeThumb = -1;
            downX = x;
            downY = y;
            // The thumb whose center is nearer the press is chosen, and ties go to min. It becomes
            // active only when the press falls within that thumb's span along the main axis.
            // Otherwise moves are ignored until the next press.
            if (w >= h) {
                if (Math.abs(x - minThumb.getLeft() - minThumb.getWidth() / 2) <=
                        Math.abs(x - maxThumb.getLeft() - maxThumb.getWidth() / 2)) {
                    if (x >= minThumb.getLeft() && x <= minThumb.getRight())
                        activeThumb = 0;
                } else {
                    if (x >= maxThumb.getLeft() && x <= maxThumb.getRight())
                        activeThumb = 1;
                }
            } else {
                if (Math.abs(y - minThumb.getTop() - minThumb.getHeight() / 2) <=
                        Math.abs(y - maxThumb.getTop() - maxThumb.getHeight() / 2)) {
                    if (y >= minThumb.getTop() && y <= minThumb.getBottom())
                        activeThumb = 0;
                } else {
                    if (y >= maxThumb.getTop() && y <= maxThumb.getBottom())
                        activeThumb = 1;
                }
            }
        } else if (touchAction == MotionEvent.ACTION_MOVE) {
            // Subtracting half a thumb maps the pointer to a thumb-center position. For example,
            // at 500x50 with x = 250: posX = 225, and 225 / 450 gives 0.5.
            int posX = (int)(x - (dim / 2.0));
            int posY = (int)(y - (dim / 2.0));

            if (w >= h) {
                double newMin = (double) posX / (w - dim);
                // Within half a thumb of either end, the pointer pins the value to 0 or 1.
                if (x < dim / 2.0)
                    newMin = 0;
                else if (x > w - dim / 2.0)
                    newMin = 1;

                if (activeThumb == 0) {
                    // The other thumb is moved first so that setMin reports a range in which the
                    // max is not below the min.
                    if (thumbsCanCross && newMin > maxValue)
                        setMax(newMin);
                    setMin(newMin);
                } else if (activeThumb == 1) {
                    if (thumbsCanCross && newMin < minValue)
                        setMin(newMin);
                    setMax(newMin);
                } else {
                    // No thumb was grabbed on press, so the move changes nothing and skips the
                    // relayout.
                    return true;
                }

                requestLayout();
            } else {
                double newMin = (double) posY / (h - dim);
                if (y < dim / 2.0)
                    newMin = 0;
                else if (y > h - dim / 2.0)
                    newMin = 1;

                if (activeThumb == 0) {
                    if (newMin > maxValue)
                        setMax(newMin);
                    setMin(newMin);
                } else if (activeThumb == 1) {
                    if (newMin < minValue)
                        setMin(newMin);
                    setMax(newMin);
                } else {
                    return true;
                }

                requestLayout();
            }
        } else if (touchAction == MotionEvent.ACTION_UP) {
            int deltaX = x - downX,
                deltaY = y - downY;
            int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            // a release close to the press point counts as a click
            if (Math.sqrt(deltaX * deltaX + deltaY * deltaY) <= touchSlop) {
                if (tapToSnap) {
                    int posX = (int) (x - dim / 2.0);
                    int posY = (int) (y - dim / 2.0);
                    // The same half-thumb offset used for drags is applied here. Values outside
                    // [0, 1] are clamped by setMin and setMax.
                    double xy = (w >= h ? (double) posX / (w - dim) : (double) posY / (h - dim));

                    // The tap moves whichever value is nearer the tapped fraction, and ties go to
                    // min.
                    if (Math.abs(xy - minValue) <= Math.abs(xy - maxValue))
                        setMin(xy);
                    else setMax(xy);
                    requestLayout();
                }

                performClick();
            }

            activeThumb = -1;
        }

        return true;
    }

    @Override
    public boolean        performClick() {
        return super.performClick();
    }

    /**
     * Clamps to [0, discreteMaxIndex]. In discrete mode minValue, which places the thumb,
     * follows the index.
     */
    public void           setDiscreteMin(int n) {
        if (n < 0)
            n = 0;
        if (n > discreteMaxIndex)
            n = discreteMaxIndex;
        discreteMinIndex = n;
        if (pointsCount >= 2)
            minValue = (double) discreteMinIndex / (pointsCount - 1);
        requestLayout();
    }

    /**
     * Clamps to the last point in discrete mode and to no less than the current min index. In
     * discrete mode maxValue follows the index.
     */
    public void           setDiscreteMax(int n) {
        if (n < 0)
            n = 0;
        if (pointsCount >= 2 && n > pointsCount - 1)
            n = pointsCount - 1;
        if (n < discreteMinIndex)
            n = discreteMinIndex;
        discreteMaxIndex = n;
        if (pointsCount >= 2)
            maxValue = (double) discreteMaxIndex / (pointsCount - 1);
        requestLayout();
    }

    /**
     * Counts below 2 are ignored, so the picker cannot be switched back to continuous mode here.
     * It re-snaps the current fractions to the new grid; with 3 points, 0.3 becomes index 1, that
     * is 0.5. The listener is notified twice.
     */
    public void           setDiscretePointsCount(int n) {
        if (n < 2)
            return;
        pointsCount = n;
        setMin(minValue);
        setMax(maxValue);
    }

    public void           setInteractionListener(InteractionListener listener) {
        interactionListener = listener;
    }

}
