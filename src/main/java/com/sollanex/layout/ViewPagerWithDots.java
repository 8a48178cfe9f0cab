package com.sollanex.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.location.DisplayUnits;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;

import java.util.Objects;

/**
 * This view extends the standard {@link ViewPager} functionality by adding a row of dots at its
 * bottom that indicate the position of the ViewPager inside of its adapter, hence at what page it
 * is located. The total number of the dots is represented by the number of pages
 */

public class ViewPagerWithDots extends LinearLayoutCompat {

    /**
     * Dot is a non-static inner class. It reads the outer dotColor and dotHighlightColor each time
     * it draws, so a colour change only needs an invalidate.
     */
    public class Dot extends View {

        private Paint paint;
        private boolean minimized = false;

        /**
         * A class constructor inherited from {@link View}
         *
         * @param context the app context
         */
        public Dot(Context context) {
            super(context);

            // Initialize the painter that will draw the dot
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            init();
        }

        private void init() {


        }

        @Override
        protected void onDraw(Canvas canvas) {

            // onMeasure makes every dot square from its height, so this check passes for dots laid
            // out by the rail.
            int size = getWidth();

            // For making the dots look perfect, we don't allow non-quadratic shapes
            if (size != getHeight())
                return;

            // Translate the canvas to its centre
            float offset = (float) size / (float) 2;
            canvas.translate(offset, offset);

            // Set the color of the dot's interior depending on whether it's selected
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(isSelected() ? dotHighlightColor : dotColor);

            // Draw the dot
            int radius = minimized ? (int) (size / 2.0 * 0.75) : size / 2;
            canvas.drawCircle(0, 0, radius, paint);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            // Width follows height. The rail measures its container at exactly dotSize + 2 *
            // margin. A MATCH_PARENT dot loses its top and bottom margins, which leaves a dotSize
            // square.
            setMeasuredDimension(height, height);

        }

        public void setMinimized(boolean minimized) {

            this.minimized = minimized;
            invalidate();
        }
    }

    /**
     * The rail ignores touches, so only selectDot ever scrolls it.
     */
    public class DotsRail extends HorizontalScrollView {


        private LinearLayout dotContainer;

        /**
         * A class constructor inherited from {@link HorizontalScrollView}
         *
         * @param context the app context
         */
        public DotsRail(Context context) {
            super(context);

            initContainer();
        }

        private void initContainer() {

            // Set container's properties
            setHorizontalScrollBarEnabled(false);

            // Create the LinearLayout that is going to host the dots
            dotContainer = new LinearLayout(getContext());
            dotContainer.setLayoutParams(new ViewGroup.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            dotContainer.setOrientation(HORIZONTAL);

            addView(dotContainer);
        }

        /**
         * Select the dot at the given index within the rail. This method will also un-select
         * all other dots. Make sure that the indexes will correspond to the ones from ViewPager
         *
         * @param index the page that the dots rail indicates
         */
        public void selectDot(int index) {

            // Scroll position the rail ends at once it reaches the selected dot
            int targetScrollX = getScrollX();

            // Highlight the selected dot and un-highlight all the others
            for (int i = 0; i < dotContainer.getChildCount(); i++) {

                // Highlight or un-highlight
                View dot = dotContainer.getChildAt(i);
                dot.setSelected(i == index);

                // Scroll towards the selected dot
                if (i == index) {
                    int correctionOffset = dot.getWidth() / 2;
                    targetScrollX = dot.getLeft() - getWidth() / 2 + correctionOffset;
                    smoothScrollTo(targetScrollX, 0);
                }
            }


            // Judge visibility against the position the smooth scroll ends at
            final int finalScrollX = Math.max(0,
                    Math.min(targetScrollX, dotContainer.getWidth() - getWidth()));
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Minimize all dots outside of visible area
                    for (int i = 0; i < dotContainer.getChildCount(); i++) {


                        View dot = dotContainer.getChildAt(i);
                        int dotLeft = dot.getLeft() - finalScrollX;
                        int dotRight = dotLeft + dot.getMeasuredWidth();
                        boolean isNotVisible = dotLeft < 0 || dotRight > getWidth();

                        // Only modify custom views
                        if (dot instanceof Dot)
                            ((Dot) dot).setMinimized(isNotVisible);
                    }
                }
            }, 100);

        }

        public int getHighlightedDotIndex() {
            for (int i = 0; i < dotContainer.getChildCount(); i++) {
                if (dotContainer.getChildAt(i).isSelected())
                    return i;
            }
            // The result is -1 when no dot is selected, for example when the rail is empty.
            return -1;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            // Measure the container but don't let's impose any limits
            dotContainer.measure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            );

            // This view can be at most the same size as its parent
            setMeasuredDimension(
                    Math.min(width, dotContainer.getMeasuredWidth()),
                    height
            );
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return false;
        }

        /**
         * Margins are computed here once. Later setDotSize or setDotMargin calls do not change
         * existing dots until setDots runs again.
         */
        public void setDots(int count) {
            // Delete old ones
            dotContainer.removeAllViews();

            int margin = getDotMargin();

            // Add as many dots as is the size of the pager adapter
            for (int i = 0; i < count; i++) {

                // Let's create a dot using the custom view class
                View dot = new Dot(getContext());

                // Set its margins
                LinearLayout.LayoutParams paramsDot = new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                paramsDot.setMargins(
                        margin,
                        margin,
                        margin,
                        margin
                );
                dot.setLayoutParams(paramsDot);

                // Select the dot only if it is indeed the first one
                if (i == 0)
                    dot.setSelected(true);

                dotContainer.addView(dot);
            }
        }
    }

    /**
     * A simple {@link ViewPager} adapter meant to display a plain view with a randomly chosen color
     * within each page. This adapter is meant for use only in the {@link #isInEditMode()} mode.
     */
    private static class RandomColorPagerAdapter extends PagerAdapter {

        public RandomColorPagerAdapter(int numberOfPages) {

            // Initiate the colors array
            colors = new int[numberOfPages];

            // Fill the array with random colors
            for (int i = 0; i < colors.length; i++)
                colors[i] = Color.rgb(
                        (int) (Math.random() * 120 + 100),
                        (int) (Math.random() * 120 + 100),
                        (int) (Math.random() * 120 + 100)
                );
        }

        /**
         * Field initializers run before the constructor body whatever their position in the
         * source, so the array built in the constructor replaces this empty one.
         */
        private int[] colors = new int[]{};


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object instanceof View)
                container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return colors.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Use the default view so that it can be colored
            View pseudoView = new View(container.getContext());
            // -1 is MATCH_PARENT for both dimensions.
            pseudoView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
            pseudoView.setBackgroundColor(colors[position]);

            // Add it to the container
            container.addView(pseudoView);

            return pseudoView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }


    private ViewPager viewPager;

    private DotsRail dotsRail;

    /**
     * Instance initializers run after super(context, attrs) returns, so getContext and
     * getResources are usable here.
     */
    private int dotsRailHorizontalMargin = DisplayUnits.dpToPx(getContext(), 70);
    private int dotsRailVerticalMargin = DisplayUnits.dpToPx(getContext(), 15);

    private int dotSize = DisplayUnits.dpToPx(getContext(), 10);

    /**
     * Determines the margin around each dot. A negative value makes the margin equal to the dot
     * size multiplied by the absolute value of the ratio; any other value makes the margin equal
     * to the dot size
     */
    private float dotMarginRatio = -0.4f;
    private int dotColor = Color.LTGRAY, dotHighlightColor = getResources().getColor(R.color.colorPrimary);


    public ViewPagerWithDots(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Retrieving custom attributes from the XML values set
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ViewPagerWithDots);
        // Each attribute falls back to the value set by the field initializers above.
        dotSize = (int) a.getDimension(3, dotSize);
        dotMarginRatio = a.getDimension(2, dotMarginRatio);
        dotColor = a.getColor(0, dotColor);
        dotHighlightColor = a.getColor(1, dotHighlightColor);
        dotsRailHorizontalMargin = (int) a.getDimension(4, dotsRailHorizontalMargin);
        dotsRailVerticalMargin = (int) a.getDimension(5, dotsRailVerticalMargin);

        a.recycle();

        initViews();
    }

    private void initViews() {

        // Set the root layout settings
        super.setOrientation(VERTICAL);

        // Initiate the view pager
        viewPager = new ViewPager(getContext());
        LinearLayout.LayoutParams paramsViewPager = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 1
        );
        viewPager.setLayoutParams(paramsViewPager);
        super.addView(viewPager);

        // Initiate the dots rail
        dotsRail = new DotsRail(getContext());

        // viewPager and dotsRail must be assigned before super.addView. The super call passes
        // through the overridden addView(View, int), which accepts only these two fields.
        LinearLayout.LayoutParams their_params = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
        );

        dotsRail.setLayoutParams(their_params);
        super.addView(dotsRail);

        // Retrieving the appropriate color scheme
        if (MainActivity.isDarkMode(getContext())) {
            dotColor = getResources().getColor(R.color.blackLt);
            dotHighlightColor = Color.WHITE;
        }

        // Connect the dots rail with the view pager
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // Do nothing
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                // Do nothing
            }

            // The page position is used directly as the dot index, so dot order must match page
            // order.
            @Override
            public void onPageSelected(int position) {
                // Select the dot according to the page
                dotsRail.selectDot(position);
            }
        });

        // Apply the dummy random colored scheme and number of pages
        if (isInEditMode()) {
            // The preview shows between 1 and 7 pages.
            int randomPageCount = (int) (Math.random() * 7 + 1);
            setAdapter(new RandomColorPagerAdapter(randomPageCount));
        }
    }

    private int getDotMargin() {
        // For example, with dotSize 10, a ratio of -0.4 gives a margin of 4, while a ratio of 0 or
        // 1.5 gives 10.
        return dotMarginRatio < 0 ? (int) (dotSize * Math.abs(dotMarginRatio)) : dotSize;
    }

    /**
     * Any other child, including one declared in XML, is dropped without error.
     */
    @Override
    public void addView(View child) {

        // Only allow the dots rail and view pager
        if (Objects.equals(child, viewPager) || Objects.equals(child, dotsRail))
            super.addView(child);
    }

    @Override
    public void addView(View child, int index) {

        // Only allow the dots rail and view pager
        if (Objects.equals(child, viewPager) || Objects.equals(child, dotsRail))
            super.addView(child, index);
    }

    @Override
    public void addView(View child, int width, int height) {

        // Only allow the dots rail and view pager
        if (Objects.equals(child, viewPager) || Objects.equals(child, dotsRail))
            super.addView(child, width, height);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {

        // Only allow the dots rail and view pager
        if (Objects.equals(child, viewPager) || Objects.equals(child, dotsRail))
            super.addView(child, index, params);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {

        // Only allow the dots rail and view pager
        if (Objects.equals(child, viewPager) || Objects.equals(child, dotsRail))
            super.addView(child, params);
    }

    public int getDotColor() {
        return dotColor;
    }

    public int getDotHighlightColor() {
        return dotHighlightColor;
    }

    public int getDotSize() {
        return dotSize;
    }

    public int getDotsRailHorizontalMargin() {
        return dotsRailHorizontalMargin;
    }

    public int getDotsRailVerticalMargin() {
        return dotsRailVerticalMargin;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * Padding is ignored. The pager starts at 0,0 and the rail is centred. For example, a width of
     * 400 and a rail of 100 give railLeft = 150.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int width = getWidth(), height = getHeight();

        // Layout the viewpager as a basis view
        int pagerLeft = 0, pagerTop = 0;
        int pagerRight = pagerLeft + viewPager.getMeasuredWidth();
        int pagerBottom = pagerTop + viewPager.getMeasuredHeight();
        viewPager.layout(pagerLeft, pagerTop, pagerRight, pagerBottom);

        // Center the dots rail horizontally below the view pager
        int railLeft = (width - dotsRail.getMeasuredWidth()) / 2;
        // The vertical margin goes above the rail here. onMeasure reserves it twice, so the same
        // gap stays below the rail.
        int railTop = viewPager.getMeasuredHeight() + dotsRailVerticalMargin;
        int railRight = railLeft + dotsRail.getMeasuredWidth();
        int railBottom = railTop + dotsRail.getMeasuredHeight();
        dotsRail.layout(railLeft, railTop, railRight, railBottom);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = MeasureSpec.getSize(widthMeasureSpec), height = MeasureSpec.getSize(heightMeasureSpec);

        /*
         * Measure the dots rail and view pager with fixed size in order to have the correct
         * padding values when determining the appropriate layout positions
         */

        // Measure the dots rail first, since the view pager takes the remaining height
        int justifiedDotDimension = dotSize + 2*getDotMargin();
        dotsRail.measure(
                MeasureSpec.makeMeasureSpec(width - 2 * dotsRailHorizontalMargin, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(justifiedDotDimension, MeasureSpec.EXACTLY)
        );

        // Give the view pager all the remaining space
        int pagerWidth = width;
        int pagerHeight = height - dotsRail.getMeasuredHeight() - 2 * dotsRailVerticalMargin;
        viewPager.measure(
                MeasureSpec.makeMeasureSpec(pagerWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(pagerHeight, MeasureSpec.EXACTLY)
        );

        setMeasuredDimension(width, height);
    }

    public void setAdapter(PagerAdapter adapter) {

        // Remember to set dots within the dots rail as well
        dotsRail.setDots(adapter.getCount());

        viewPager.setAdapter(adapter);
    }

    public void setDotColor(int color) {
        dotColor = color;

        // Update the dots color
        for (int i = 0; i < dotsRail.dotContainer.getChildCount(); i++)
            dotsRail.dotContainer.getChildAt(i).invalidate();
    }

    public void setDotHighlightColor(int color) {
        dotHighlightColor = color;

        // Update the dots color
        for (int i = 0; i < dotsRail.dotContainer.getChildCount(); i++)
            dotsRail.dotContainer.getChildAt(i).invalidate();
    }

    /**
     * The ratio that determines the margin around individual dots. A negative ratio is
     * multiplied by the dot size after taking its absolute value; any other ratio makes the
     * margin equal to the dot size.
     * <br>
     * Examples:
     * <br>
     * -0.5 -> dot_margin = dot_size * abs(-0.5)
     * 1.0 -> dot_margin = dot_size
     *
     * @param ratio value that determines the margin between the dots
     */
    public void setDotMargin(float ratio) {
        // Only the ratio is stored. The rail height uses it on the next measure pass, while
        // existing dot margins stay as they were created until setDots runs.
        dotMarginRatio = ratio;
    }

    public void setDotSize(int dotSize) {
        this.dotSize = dotSize;
        requestLayout();
    }

    public void setDotsRailHorizontalMargin(int dotsRailHorizontalMargin) {
        this.dotsRailHorizontalMargin = dotsRailHorizontalMargin;
        requestLayout();
    }

    public void setDotsRailVerticalMargin(int dotRailsVerticalMargin) {
        this.dotsRailVerticalMargin = dotRailsVerticalMargin;
        requestLayout();
    }

    /**
     * Orientation stays VERTICAL. initViews sets it through super, bypassing this no-op.
     */
    @Override
    public void setOrientation(int orientation) {
        // No-op
    }
}
