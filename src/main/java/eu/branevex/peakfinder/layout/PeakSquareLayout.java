/*
 * Draws a peak card: a tinted peak icon, the peak name and its formatted elevation, stacked and
 * centred inside a box with a fixed width-to-height ratio. onMeasure derives icon width, text
 * sizes and spacing from the box size and measures the three children. onLayout then places them
 * using those measured sizes and the spacing field, so it relies on a measure pass having run
 * first. The shown peak is held as a copy in peak. setDarkTheme, reset and setPeak choose the
 * background, icon tint and text colours from the theme flag, the system dark mode and the peak
 * elevation.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.model.Peak2;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.ElevationFormatter;

public class PeakSquareLayout extends ViewGroup {

    private ImageView imageView;
    private TextView titleView;
    private TextView descriptionView;
    private int defaultSize = DisplayUtils.dpToPx(getContext(), 25.0);
    /**
     * Width divided by height of the box, so 1.2 means a 120 px wide box for a height of 100 px.
     */
    private float ratio = 1.2f;
    /**
     * Fractions of the box size used in onMeasure; spacingRatio is a fraction of the title size
     * instead of the box size.
     */
    private float iconWidthRatio = .44f;
    private float titleSizeRatio = .14f;
    private float descriptionSizeRatio = .12f;
    private float spacingRatio = .5f;

    /**
     * Pixel sizes computed in onMeasure and read by onLayout; they stay 0 until a measure pass
     * sees a positive width and height.
     */
    private int iconSize = 0;
    private int titleSize = 0;
    private int descriptionSize = 0;
    private int spacing = 0;

    /**
     * When true, children scale with the measured box; when false they use a constant 100 dp size
     * whatever the space.
     */
    private boolean useFixedSize = true;
    /**
     * True selects the coloured-background style; false selects a transparent background with a
     * tinted icon.
     */
    private boolean darkTheme = true;

    /**
     * Starts as an empty Peak2, and reset and setPeak replace it with a new object.
     */
    private Peak2 peak = new Peak2();

    /**
     * The theme passed here is applied after initViews, whose reset has already applied the
     * default true theme once.
     */
    public PeakSquareLayout(Context context, boolean darkTheme) {
        super(context);
        initViews();
        setDarkTheme(darkTheme);
    }

    /**
     * Reads the theme from the first attribute of the PeakSquareLayout styleable and keeps true
     * when it is absent; initViews then applies it through reset.
     */
    public PeakSquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = getContext()
                .obtainStyledAttributes(attrs, R.styleable.PeakSquareLayout);
        darkTheme = a.getBoolean(0, darkTheme);
        a.recycle();
        initViews();
    }

    /**
     * Builds the children once, in the order icon, title, description, and fills them with the
     * no-peak placeholder through reset. The icon is tinted white until the theme is applied.
     */
    private void initViews() {
        imageView = new ImageView(getContext());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        imageView.setAdjustViewBounds(true);
        imageView.setImageDrawable(MainActivity.loadDrawable(getContext(), R.drawable.peak_ico));
        imageView.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN);
        addView(imageView);

        titleView = new TextView(getContext());
        titleView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(titleView);

        descriptionView = new TextView(getContext());
        descriptionView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(descriptionView);

        reset();
    }

    /**
     * Returns to the placeholder state: an empty peak, the no-peak title, a zero elevation
     * formatted for the context, and theme colours recomputed for the empty peak.
     */
    public void reset(){
        peak = new Peak2();
        titleView.setText(getContext().getString(R.string.No_peak));
        descriptionView.setText(ElevationFormatter.fromMeters(0.0).format(getContext()));
        setDarkTheme(darkTheme);
    }

    /**
     * Copies the given peak and shows its name and its elevation truncated to whole metres before
     * formatting, e.g. 2962.8 is shown as 2962. Unlike setPeak, it leaves the background and tints
     * as they were.
     */
    public void bindPeak(Peak2 peak, boolean b, double v) {
        this.peak = new Peak2(peak);
        titleView.setText(peak.name);
        descriptionView.setText(ElevationFormatter.fromMeters((int) peak.ele).format(getContext()));
    }

    public TextView getDescriptionView() {
        return descriptionView;
    }

    public ImageView getImageView() {
        return imageView;
    }

    /**
     * Returns the stored copy itself, so changes made through the result alter the peak held here.
     */
    public Peak2 getPeak() {
        return peak;
    }

    /**
     * Falls back to 0 when no peak is stored.
     */
    public int getPeakId() {
        return (peak == null ? 0 : peak.id);
    }

    public TextView getTitleView() {
        return titleView;
    }

    /**
     * Uses the view's own width and height instead of the l/t/r/b arguments, because child
     * coordinates are relative to this view. Each child is centred horizontally; vertically the
     * whole block is centred and then filled from the top down.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getWidth();
        int height = getHeight();
        int sx, sy;

        // Icon, title and description are stacked and centered as one block
        int contentHeight = imageView.getMeasuredHeight() + spacing + titleView.getMeasuredHeight() + descriptionView.getMeasuredHeight();
        // Example: in a 400 px tall box with a block of 334 px (icon 176, spacing 28, title 70,
        // description 60) the icon top is (400 - 334) / 2 = 33.
        sx = (width - imageView.getMeasuredWidth()) / 2;
        sy = (height - contentHeight) / 2;
        imageView.layout(sx, sy, sx + imageView.getMeasuredWidth(), sy + imageView.getMeasuredHeight());

        // Spacing separates only the icon from the title; the title and description touch.
        sy += imageView.getMeasuredHeight() + spacing;
        sx = (width - titleView.getMeasuredWidth()) / 2;
        titleView.layout(sx, sy, sx + titleView.getMeasuredWidth(), sy + titleView.getMeasuredHeight());

        sy += titleView.getMeasuredHeight();
        sx = (width - descriptionView.getMeasuredWidth()) / 2;
        descriptionView.layout(sx, sy, sx + descriptionView.getMeasuredWidth(), sy + descriptionView.getMeasuredHeight());
    }

    /**
     * Always reports the size it was offered, or the wrap-content default, and derives the child
     * sizes from it. It needs layout params to be set, as they are once the view is in a parent.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        int width;
        int height;
        int size = 0;
        int hintWidthMeasureSpec = MeasureSpec.getMode(widthMeasureSpec);
        int hintHeightMeasureSpec = MeasureSpec.getMode(heightMeasureSpec);
        int unspecifiedMeasureSpec = MeasureSpec.makeMeasureSpec(0,
                MeasureSpec.EXACTLY);
        ViewGroup.LayoutParams params = getLayoutParams();
        // The default box, 100 dp high and 1.2 times as wide, is used only when both dimensions
        // wrap content; otherwise the spec sizes are taken as given, whatever their mode.
        if (params.width == ViewGroup.LayoutParams.WRAP_CONTENT
                && params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            measuredHeight = DisplayUtils.dpToPx(getContext(), 100.0);
            measuredWidth = (int) (measuredHeight * ratio);
        }

        // With a zero width or height the children are not measured again and the sizes from the
        // last pass stay in place.
        if (measuredWidth > 0 && measuredHeight > 0) {
            float aspect = ratio;
            // Largest box with the given aspect ratio that fits the available space
            int d = (double) measuredWidth / measuredHeight > aspect ? measuredHeight
                    : (int) (measuredWidth / aspect);
            if (useFixedSize) {
                size = d;
            } else {
                size = DisplayUtils.dpToPx(getContext(), 100.0);
            }
            // Example: in a 600 × 400 space the ratio 1.5 is above 1.2, so size is 400, giving an
            // icon of 176, a title of 56, a description of 48 and spacing of 28 px.
            iconSize = (int) (iconWidthRatio * size);
            titleSize = (int) (titleSizeRatio * size);
            descriptionSize = (int) (descriptionSizeRatio * size);
            spacing = (int) (spacingRatio * titleSize);

            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
            descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    descriptionSize);

            int iconWidthMeasureSpec = MeasureSpec.makeMeasureSpec(iconSize,
                    MeasureSpec.EXACTLY);
            // The icon height is left open so that, with adjustViewBounds, it follows the
            // drawable's proportions at the fixed width.
            int iconHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            imageView.measure(iconWidthMeasureSpec, iconHeightMeasureSpec);

            // Text may use the full width minus one title size on each side, e.g. 600 - 2 × 56 =
            // 488 px.
            int textWidthMeasureSPec = MeasureSpec.makeMeasureSpec(measuredWidth - (titleSize * 2), MeasureSpec.AT_MOST);
            int textHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

            titleView.measure(textWidthMeasureSPec, textHeightMeasureSpec);
            descriptionView.measure(textWidthMeasureSPec, textHeightMeasureSpec);
        }

        width = measuredWidth;
        height = measuredHeight;

        this.setMeasuredDimension(width, height);
    }

    /**
     * The background takes an accent colour from MainActivity, with the given value truncated to
     * an int before it is passed on.
     */
    public void setBackgroundColorSummited(double sumit) {
        setBackgroundColor(MainActivity.pickAccentColor(getContext(), true,
                (int) sumit));
    }


    /**
     * Colours depend on the system dark mode and on the darkTheme flag. With the flag set, the
     * background takes the altitude colour of the peak elevation and the icon and title use a
     * plain colour. Without it, the background is transparent and the altitude colour moves to the
     * icon tint. Calling this after the peak changes refreshes the altitude colour.
     */
    public void setDarkTheme(boolean darkTheme) {
        this.darkTheme = darkTheme;
        if (MainActivity.isDarkMode(getContext())) {
            if (darkTheme) {
                setBackgroundColor(MainActivity.getAltitudeColor(getContext(), (peak != null ? (int) peak.ele : 0)));
                imageView.setColorFilter(getResources().getColor(R.color.blackLt), PorterDuff.Mode.SRC_IN);
                titleView.setTextColor(getResources().getColor(R.color.blackLt));
            } else {
                setBackgroundColor(Color.TRANSPARENT);
                imageView.setColorFilter(MainActivity.getAltitudeColor(getContext(), (peak != null ? (int) peak.ele : 0)), PorterDuff.Mode.SRC_IN);
                titleView.setTextColor(Color.WHITE);
            }
            // In system dark mode the description is gray in both styles.
            descriptionView.setTextColor(getResources().getColor(R.color.gray));
        } else {
            if (darkTheme) {
                setBackgroundColor(MainActivity.getAltitudeColor(getContext(), (peak != null ? (int) peak.ele : 0)));
                imageView.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                titleView.setTextColor(getResources().getColor(R.color.white));
                descriptionView.setTextColor(getResources().getColor(R.color.white));
            } else {
                setBackgroundColor(Color.TRANSPARENT);
                imageView.setColorFilter(MainActivity.getAltitudeColor(getContext(), (peak != null ? (int) peak.ele : 0)), PorterDuff.Mode.SRC_IN);
                titleView.setTextColor(getResources().getColor(R.color.colorPrimary));
                descriptionView.setTextColor(getResources().getColor(R.color.text));
            }
        }
    }

    /**
     * A null argument falls back to reset. Otherwise the peak is copied and shown, and only the
     * element that carries the elevation colour is updated: the background when the flag is set,
     * the icon tint when it is not. Text colours stay as the last setDarkTheme left them.
     */
    public void setPeak(Peak2 peak) {
        if (peak == null) {
            reset();
            return;
        }
        this.peak = new Peak2(peak);
        titleView.setText(peak.name);
        descriptionView.setText(ElevationFormatter.fromMeters((int) peak.ele).format(getContext()));
        if (darkTheme) {
            setBackgroundColor(peak.getElevationIcon(getContext()));
        } else {
            imageView.setColorFilter(peak.getElevationIcon(getContext()), PorterDuff.Mode.SRC_IN);
        }
    }
}
