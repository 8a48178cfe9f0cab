/*
 * Draws a bar chart of ascent counts for nine elevation bands, numbered 0 to 8 to match
 * Peak.getElevationKm, and lets the user open a list of the peaks in one band. Nine GroupView
 * children each paint a translucent ascended bar, an opaque summited bar, the count and an "Nk"
 * label. A FrameLayout added after them holds the peak list and is drawn above them. applyValues
 * stores the counts, and bindShownValues pushes either the full set or the verified set into the
 * bands. valueAnimator grows the bars through animationFraction, while expandAnimator sets
 * expandFraction, which onMeasure and onLayout use to shrink the other bands and grow the list
 * beside the chosen one.
 */
package eu.branevex.peakfinder.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.location.DisplayUnits.ColorUtils;
import app.location.DisplayUnits;
import app.location.ViewHelper;
import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.PeakActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.model.Peak;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ElevationGroupsLayout extends ViewGroup implements ValueAnimator.AnimatorUpdateListener {
    private final float spacingRatio = 0.1f;
    private ValueAnimator valueAnimator;
    /**
     * Horizontal space between bands. It is recomputed in every onMeasure and read by onLayout.
     */
    private int gap = 0;
    /**
     * Progress of valueAnimator from 0 to 1. It is set back to 1 when values are applied without
     * animation, so the bars draw at full height.
     */
    private float animationFraction = 1f;
    private int animationDuration = 750;
    /**
     * Band whose list is open or animating, or -1 when none is. It stays set through the collapse
     * animation and is cleared only when that animation ends or is cancelled.
     */
    private int selectedIndex = -1;
    /**
     * At 0 the bands are evenly spread. At 1 the non-selected bands are fully shrunk and the list
     * panel is at full height.
     */
    private float expandFraction = 0f;
    private int detailDuration = 350;
    private ValueAnimator expandAnimator;
    /**
     * Value of expandFraction at which the other bands' bars reach zero and the list panel starts
     * to appear.
     */
    private final float detailThreshold = 0.35f;
    private FrameLayout detailContainer;
    private ArrayList<Peak> peaks = new ArrayList<Peak>();
    private boolean showVerifiedOnly = false;

    /**
     * Per-band counts, where the index is the band, for all peaks and for verified ones.
     * applyValues accepts only arrays of nine entries.
     */
    private int[] valuesAscended = new int[] {
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0
    };

    private int[] valuesSummited = new int[] {
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0
    };

    private int[] valuesAscendedVerified = new int[] {
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0
    };

    private int[] valuesSummitedVerified = new int[] {
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0
    };

    /**
     * Toggles a band's list. A tap is ignored while either animator runs or when no peaks are set,
     * so the selection never changes mid-animation.
     */
    private OnClickListener groupClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (valueAnimator.isRunning()) {
                return;
            }
            if (expandAnimator.isRunning()) {
                return;
            }
            if (peaks.size() == 0) {
                return;
            }

            if (view instanceof GroupView) {
                GroupView groupView = (GroupView)view;
                int index = groupView.getGroupIndex();
                // The end listener is attached only for a collapse, so finishing an expand keeps
                // selectedIndex. Removing it first keeps it from being registered twice.
                expandAnimator.removeListener(animationEndListener);
                // The old list is dropped even when collapsing, so the panel shrinks empty.
                detailContainer.removeAllViews();
                if (index == selectedIndex) {
                    // Tapping the open band again animates from 1 to 0. Tapping another band
                    // restarts from 0 with the new index.
                    expandAnimator.setFloatValues(1f, 0f);
                    expandAnimator.addListener(animationEndListener);
                } else {
                    expandAnimator.setFloatValues(0f, 1f);
                    ScrollView scrollView = new ScrollView(getContext());
                    ViewGroup.LayoutParams scrollViewLp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    scrollView.setLayoutParams(scrollViewLp);
                    detailContainer.addView(scrollView);
                    LinearLayout linearLayout = new LinearLayout(getContext());
                    ViewGroup.LayoutParams linearLayoutLp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    linearLayout.setLayoutParams(linearLayoutLp);
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    scrollView.addView(linearLayout);

                    for (Peak d : peaksOfGroup(index)) {
                        TextView textView = new TextView(getContext());
                        ViewGroup.LayoutParams tvlp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        textView.setLayoutParams(tvlp);
                        textView.setPadding(
                                DisplayUnits.dpToPx(getContext(), 10),
                                DisplayUnits.dpToPx(getContext(), 5),
                                DisplayUnits.dpToPx(getContext(), 10),
                                DisplayUnits.dpToPx(getContext(), 5));
                        // For example, summits 3 and ascents 5 give "Name 3x(5)", while equal
                        // counts give "Name 3x".
                        String text = d.getDisplayName(getContext()) + " ";
                        if (d.summits == d.ascents) {
                            text += "" + d.summits + 'x';
                        }
                        else {
                            text += "" + d.summits + "x(" + d.ascents + ')';
                        }
                        textView.setText(text);
                        ViewHelper.applyClickEffect(textView);
                        // peakClickListener reads this id tag to open the peak.
                        textView.setTag(d.id);
                        textView.setOnClickListener(peakClickListener);
                        linearLayout.addView(textView);
                    }
                }

                // The index is set before start so that the first animation frame already measures
                // with the new band.
                selectedIndex = index;
                expandAnimator.start();
            }
        }
    };

    /**
     * Collects peaks whose getElevationKm equals the band and orders them highest first.
     * Elevations are cast to int before comparing, so 2800.4 and 2800.9 count as equal.
     */
    private ArrayList<Peak> peaksOfGroup(int groupIndex) {
        ArrayList<Peak> peaks = new ArrayList<>();
        for (Peak p : this.peaks) {
            if (p.getElevationKm() == groupIndex) {
                peaks.add(p);
            }
        }
        Collections.sort(peaks, new Comparator<Peak>() {
            @Override
            public int compare(Peak peak, Peak peak2) {
                return (int) peak2.ele - (int) peak.ele;
            }
        });
        return peaks;
    }

    /**
     * Linear search over the children. It returns null when no band has that index, and callers
     * check for this.
     */
    private GroupView findGroupView(int groupIndex) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof GroupView) {
                GroupView gv = (GroupView) child;
                if (gv.getGroupIndex() == groupIndex) {
                    return gv;
                }
            }
        }
        return null;
    }

    /**
     * Clears the selection once a collapse finishes or is cancelled, so every band gets its full
     * width on the next measure.
     */
    private Animator.AnimatorListener animationEndListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationCancel(Animator animation) {
            super.onAnimationCancel(animation);
            selectedIndex = -1;
            relayoutChildren();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            selectedIndex = -1;
            relayoutChildren();
        }
    };

    private OnClickListener peakClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Views without an Integer tag are ignored.
            if (view.getTag() instanceof Integer) {
                int peakId = ((Integer)view.getTag()).intValue();
                getContext().startActivity(PeakActivity.newIntent(getContext(), peakId));
            }
        }
    };

    public ElevationGroupsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        valueAnimator = ValueAnimator.ofFloat(0f, 1f);

        // Its start and end values are set on each click in groupClickListener.
        expandAnimator = ValueAnimator.ofFloat();
        expandAnimator.setDuration(detailDuration);
        expandAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Reads the animated value rather than the fraction, because a collapse runs from
                // 1 down to 0.
                expandFraction = (float) valueAnimator.getAnimatedValue();
                // Both this view and each child are asked to lay out again, so every band is
                // re-measured at the new width.
                requestLayout();
                relayoutChildren();
                if (expandFraction == 1f) {
                    Log.d ("", "");
                }
            }
        });

        // Creates one band per index 0 to 8. findGroupView and bindShownValues rely on these fixed
        // indexes.
        for (int i = 0; i < 9; i++) {
            GroupView gv = new GroupView(getContext());
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            gv.setLayoutParams(lp);
            gv.setData(i, 0, 0, 0);
            gv.setOnClickListener(groupClickListener);
            ViewHelper.applyClickEffect(gv);
            super.addView(gv);
        }

        detailContainer = new FrameLayout(getContext());
        ViewGroup.LayoutParams detailLp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        detailContainer.setLayoutParams(detailLp);
        if (MainActivity.isDarkMode(getContext())) {
            detailContainer.setBackgroundColor(getResources().getColor(R.color.blackLt));
        } else {
            detailContainer.setBackgroundColor(getResources().getColor(R.color.grayLtr));
        }
        // Tapping the panel performs a click on the open band, which collapses it.
        detailContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedIndex >= 0) {
                    GroupView groupView = findGroupView(selectedIndex);
                    if (groupView != null) {
                        groupView.performClick();
                    }
                }
            }
        });
        super.addView(detailContainer);

        // Editor preview uses random counts, with each summited value between 60% and 100% of its
        // ascended value. For example, max 10 and random 0.5 give (int)(10 - 2) = 8.
        if (isInEditMode()) {
            int[] max = randomValues(12);
            int[] min = new int[max.length];
            for (int i = 0; i < max.length; i++) {
                int maxI = max[i];
                min[i] = (int)(maxI - (maxI * 2.0 / 5.0 * Math.random()));
            }
            setValues(max, min, true);
        } else {
            // At runtime the bands start empty, and the same zero array is passed for both series.
            int[] vals = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
            setValues(vals, vals, false);
        }
    }

    /**
     * Asks each child to lay out again so the GroupViews pick up the changed animation state.
     */
    private void relayoutChildren() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.requestLayout();
        }
    }

    /**
     * Largest ascended count of the shown set, using the verified counts when showVerifiedOnly is
     * set.
     */
    public int getMax() {
        int max = Integer.MIN_VALUE;
        int[] a = valuesAscended;
        if (showVerifiedOnly) {
            a = valuesAscendedVerified;
        }
        for (int i : a) {
            if (i > max) {
                max = i;
            }
        }
        return max;
    }

    public int getMin() {
        int min = Integer.MAX_VALUE;
        int[] a = valuesAscended;
        if (showVerifiedOnly) {
            a = valuesAscendedVerified;
        }
        for (int i : a) {
            if (i < min) {
                min = i;
            }
        }

        return min;
    }

    public ValueAnimator getValueAnimator() {
        return valueAnimator;
    }

    /**
     * These getters return the stored arrays themselves, which are the same references passed to
     * applyValues.
     */
    public int[] getValuesAscended() {
        return valuesAscended;
    }

    public int[] getValuesAscendedVerified() {
        return valuesAscendedVerified;
    }

    public int[] getValuesSummited() {
        return valuesSummited;
    }

    public int[] getValuesSummitedVerified() {
        return valuesSummitedVerified;
    }

    public void resetValues() {
        setValues(
                new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                false
        );
    }

    /**
     * Update callback for valueAnimator, registered in applyValues and setValueAnimator. It stores
     * the progress that GroupView.onDraw multiplies the bars by.
     */
    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        animationFraction = valueAnimator.getAnimatedFraction();
        requestLayout();
        relayoutChildren();
    }

    /**
     * Places the bands left to right at full height, then places the list panel.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = getHeight();
        int left = 0;
        int top = 0;
        int p = 0;
        int detailLeft = 0;
        int groupIndex = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof GroupView) {
                GroupView gv = (GroupView)child;
                p = left + gv.getMeasuredWidth();
                child.layout(left, top, p, top + child.getMeasuredHeight());
                // A band shrunk to zero width adds no gap, so fully shrunk bands leave no spacing
                // behind.
                if (child.getMeasuredWidth() > 0) {
                    left = p + gap;
                    // detailLeft sums the widths and gaps of bands up to and including the
                    // selected one, so the panel starts just right of it. For example, at width
                    // 980 with band 2 fully expanded, bands 0 and 1 are 0 wide and band 2 adds 100
                    // + 10, giving 110.
                    if (groupIndex <= selectedIndex) {
                        detailLeft += child.getMeasuredWidth() + gap;
                    }
                }
                groupIndex++;
            }
        }

        // Below the threshold the panel is given an empty rectangle.
        if (selectedIndex < 0 || expandFraction < detailThreshold) {
            detailContainer.layout(0, 0, 0, 0);
        } else {
            // The panel is aligned to the bottom edge, so it grows upward as its measured height
            // increases.
            int cTop = height - detailContainer.getMeasuredHeight();
            int cRight = detailLeft + detailContainer.getMeasuredWidth();
            int cBottom = cTop + detailContainer.getMeasuredHeight();
            detailContainer.layout(detailLeft, cTop, cRight, cBottom);
        }
    }

    /**
     * Size is taken from the spec only when the layout params are not WRAP_CONTENT and the mode is
     * not UNSPECIFIED. Otherwise that dimension stays 0.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = 0;
        int width = 0;
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        float fullProportion = 9.8f;
        ViewGroup.LayoutParams lp = getLayoutParams();

        if (lp.width != ViewGroup.LayoutParams.WRAP_CONTENT && widthMode != MeasureSpec.UNSPECIFIED) {
            width = widthSize;
        }
        if (lp.height != ViewGroup.LayoutParams.WRAP_CONTENT && heightMode != MeasureSpec.UNSPECIFIED) {
            height = heightSize;
        }

        int defW = MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY);
        // The nine bands share the width as if there were 9.8 of them, and the remaining 0.8 of a
        // band is split into eight gaps. For example, width 980 gives groupWidth 100 and gap (980
        // - 900) / 8 = 10.
        int groupWidth = (int)(width / (double) fullProportion);
        gap = (int)((width - groupWidth * 9) / 8.0);
        int groupIndex = 0;
        float shrinkFraction = 1f - expandFraction;
        // Width of each non-selected band while a band is open. For example, expandFraction 0.5
        // halves 100 to 50.
        int shrinkedW = (int) (groupWidth * shrinkFraction);

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof GroupView) {
                // The selected band keeps the full width, and so does every band when none is
                // selected.
                if (selectedIndex >= 0 && groupIndex != selectedIndex) {
                    int w = MeasureSpec.makeMeasureSpec(shrinkedW, MeasureSpec.EXACTLY);
                    child.measure(w, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    int w = MeasureSpec.makeMeasureSpec(groupWidth, MeasureSpec.EXACTLY);
                    child.measure(w, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                }
                groupIndex++;
            }
        }

        if (selectedIndex < 0 || expandFraction < detailThreshold) {
            detailContainer.measure(defW, defW);
        } else {
            // Panel width is the total minus the shrunk widths and gaps counted for bands 0 to
            // selectedIndex, minus one full band and gap. With width 980, band 2 and full
            // expansion this gives 980 - 110 = 870, which fills the space right of detailLeft 110.
            int maxWidth = (int)(width - (selectedIndex + 1) * shrinkFraction * groupWidth);
            // Once shrunk widths reach 0 their gaps are not subtracted, in line with onLayout
            // adding no gap for zero-width bands.
            if (shrinkedW > 0) {
                maxWidth -= (selectedIndex + 1) * gap;
            }
            maxWidth -= groupWidth + gap;
            int w = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY);
            // the detail panel grows in height once the groups have shrunk past the threshold
            float fraction = (expandFraction - detailThreshold) / (1f - detailThreshold);
            // For example, expandFraction 0.675 gives (0.675 - 0.35) / 0.65 = 0.5, which is half
            // the view height.
            int h = MeasureSpec.makeMeasureSpec((int)(height * fraction), MeasureSpec.EXACTLY);
            detailContainer.measure(w, h);
        }

        setMeasuredDimension(width, height);
    }

    /**
     * One band, which paints its background column, both bars and both texts from the values given
     * by setData and the outer layout's animation state.
     */
    private class GroupView extends View {
        private final float shortRatio = 0.2f;
        private final float mediumRatio = 0.3f;
        private final float tallRatio = 0.4f;
        private Paint paint;
        private float unit = 0f;
        private float innerGap = 0f;
        private float padding = 0f;
        private int groupIndex = -1;
        private int value = 0;
        private int summitedValue = 0;
        /**
         * Largest ascended count across the shown bands. When it is 0, no bars are drawn.
         */
        private int maxValue = 0;

        public GroupView(Context context) {
            super(context);
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            initPaint();
        }

        private void initPaint() {
        }

        public int getGroupIndex() {
            return groupIndex;
        }

        /**
         * Called from bindShownValues with the shown counts and their shared maximum.
         */
        public void setData(int groupIndex, int ascended, int summited, int max) {
            this.groupIndex = groupIndex;
            value = ascended;
            summitedValue = summited;
            maxValue = max;
            requestLayout();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int width = getWidth();
            int height = getHeight();

            if (selectedIndex == groupIndex) {
                Log.d("", "");
            }

            boolean dark = MainActivity.isDarkMode(getContext());

            // Every size follows the band width. For example, width 100 gives unit (the text size)
            // 40 and padding 12.
            unit = width * tallRatio;
            innerGap = unit * shortRatio;
            padding = unit * mediumRatio;
            // detailSpacing is the height of the background column above the label strip.
            // granularSpacing is the tallest a bar may be, leaving room for the count above it.
            // For height 400 these are 336 and 272.
            float detailSpacing = height - unit - padding * 2f;
            float granularSpacing = detailSpacing - unit - padding * 2f;
            int a, s;
            a = value;
            s = summitedValue;

            paint.setTextSize(unit);
            if (dark) {
                paint.setColor(getResources().getColor(R.color.blackLt));
            } else {
                paint.setColor(getResources().getColor(R.color.grayLtr));
            }
            canvas.drawRect(0f, 0f, (float)width, detailSpacing, paint);
            // Bars are proportional to maxValue, so count 5 of max 10 with granularSpacing 272
            // draws 136 px. Checking maxValue avoids dividing by zero and draws nothing instead.
            float aDrawWeight = maxValue > 0 ? (float)a * granularSpacing / (float)maxValue : 0f;
            float sDrawWeight = maxValue > 0 ? (float)s * granularSpacing / (float)maxValue : 0f;

            // While values animate, the bars grow with animationFraction. Otherwise, during an
            // expand or collapse, the other bands' bars shrink linearly to zero by the threshold,
            // so expandFraction 0.175 leaves half.
            if (valueAnimator.isRunning()) {
                aDrawWeight *= animationFraction;
                sDrawWeight *= animationFraction;
            } else if (expandAnimator.isRunning() && selectedIndex != groupIndex) {
                float remainNormalizedFraction = expandFraction / detailThreshold;
                if (remainNormalizedFraction > 1f) {
                    remainNormalizedFraction = 1f;
                }
                float itemFraction = expandFraction >= detailThreshold ? 1f : remainNormalizedFraction;
                itemFraction = 1f - itemFraction;
                aDrawWeight *= itemFraction;
                sDrawWeight *= itemFraction;
            }
            // The printed count follows the same fraction, so it counts up with the bars.
            a = (int)((float)a * animationFraction);

            // The colour is taken at the middle of the band, for example 3500 for band 3. The
            // ascended bar uses it at alpha 80, and the summited bar is drawn over it at full
            // strength from the same baseline.
            paint.setColor(ColorUtils.withAlpha(MainActivity.getAltitudeColor(getContext(), groupIndex * 1000 + 500), 80));
            canvas.drawRect(0f, (float)height - unit - (2f * padding) - aDrawWeight, (float)width, (float)height - unit - (2f * padding), paint);

            paint.setColor(MainActivity.getAltitudeColor(getContext(), groupIndex * 1000 + 500));
            canvas.drawRect(0f, (float)height - unit - (2f * padding) - sDrawWeight, (float)width, (float)height - unit - (2f * padding), paint);

            String values = String.valueOf(a);
            float valuesLeft = (float)(width - paint.measureText(values)) / (float) 2;
            // The count's baseline sits one padding above the bar top, raised by a further 0.13
            // unit.
            float y = (float)height - padding - unit - padding - aDrawWeight - padding - (unit * 0.13f);
            paint.setColor(MainActivity.getThemeColor(getContext(), android.R.attr.textColorPrimary));
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(unit);
            canvas.drawText(values, valuesLeft, y, paint);

            // Band label, centred in the bottom strip.
            values = groupIndex + "k";
            valuesLeft = (float)(width - paint.measureText(values)) / (float) 2;
            y = (float)height - padding - (unit * 0.13f);
            paint.setColor(MainActivity.getThemeColor(getContext(), android.R.attr.textColorPrimary));
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(unit);
            canvas.drawText(values, valuesLeft, y, paint);
        }
    }

    /**
     * Preview data in which lower bands get larger ranges. Each entry is a random int below that
     * band's factor times max.
     */
    public int[] randomValues(int max){
        int[] vals = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        vals[0] = (int)(max * 1.2 * Math.random());
        vals[1] = (int)(max * Math.random());
        vals[2] = (int)(max * Math.random());
        vals[3] = (int)(0.7 * max * Math.random());
        vals[4] = (int)(0.5 * max * Math.random());
        vals[5] = (int)(0.2 * max * Math.random());
        vals[6] = (int)(0.15 * max * Math.random());
        vals[7] = (int)(0.08 * max * Math.random());
        vals[8] = (int)(0.05 * max * Math.random());
        return vals;
    }

    /**
     * Stores the list that the peak lists are built from. The bars are not redrawn.
     */
    public void setAscendedPeaks(ArrayList<Peak> peaks) {
        this.peaks = peaks;
    }

    /**
     * Switches the shown set and rebinds the bars right away.
     */
    public void setShowVerifiedOnly(boolean showVerifiedOnly) {
        this.showVerifiedOnly = showVerifiedOnly;
        bindShownValues();
        requestLayout();
    }

    /**
     * Hands each band the shown set (verified or all), scaled to its largest ascended count.
     */
    private void bindShownValues() {
        int[] shownMax = showVerifiedOnly ? valuesAscendedVerified : valuesAscended;
        int[] shownMin = showVerifiedOnly ? valuesSummitedVerified : valuesSummited;
        // maxValue starts at 0, so an all-zero set leaves every bar empty.
        int maxValue = 0;
        for (int i = 0; i < 9; i++) {
            if (shownMax[i] > maxValue) {
                maxValue = shownMax[i];
            }
        }
        for (int i = 0; i < 9; i++) {
            GroupView gv = findGroupView(i);
            if (gv != null) {
                gv.setData(i, shownMax[i], shownMin[i], maxValue);
            }
        }
    }

    /**
     * Replaces the animator that drives the bars and that groupClickListener checks. Removing the
     * listener before adding it keeps this view registered only once.
     */
    public void setValueAnimator(ValueAnimator valueAnimator) {
        this.valueAnimator = valueAnimator;
        valueAnimator.removeUpdateListener(this);
        valueAnimator.addUpdateListener(this);
    }

    /**
     * Shows the same counts for all peaks and for verified peaks. Arrays that are not nine entries
     * long are ignored.
     */
    public void setValues(
            int[] valuesMax, int[] valuesMin, boolean animate)
    {
        if (valuesMax.length != 9 || valuesMin.length != 9) {
            return;
        }

        applyValues(valuesMax, valuesMin, valuesMax, valuesMin, animate);
    }

    /**
     * Stores the arrays as given, cancels a running bar animation and rebinds the shown set. It
     * then either animates the bars from zero or draws them at full height.
     */
    public void applyValues(
            int[] valuesMax, int[] valuesMin,
            int[] valuesMaxVerified, int[] valuesMinVerified,
            boolean animate)
    {
        // Any array that is not nine entries long makes the call do nothing, so the previous
        // values stay.
        if (valuesMax.length != 9 || valuesMin.length != 9 || valuesMaxVerified.length != 9 || valuesMinVerified.length != 9) {
            return;
        }

        valuesAscended = valuesMax;
        valuesSummited = valuesMin;
        valuesAscendedVerified = valuesMaxVerified;
        valuesSummitedVerified = valuesMinVerified;

        // Cancelling first lets the new animation restart from zero.
        if (valueAnimator.isRunning()) {
            valueAnimator.cancel();
        }

        bindShownValues();

        if (animate) {
            if (valueAnimator == null) {
                valueAnimator = ValueAnimator.ofFloat(0f, 1f);
            } else {
                valueAnimator.setFloatValues(0f, 1f);
            }
            valueAnimator.removeUpdateListener(this);
            valueAnimator.addUpdateListener(this);
            valueAnimator.setDuration(animationDuration);
            valueAnimator.start();
        } else {
            animationFraction = 1f;
            requestLayout();
        }
    }
}
