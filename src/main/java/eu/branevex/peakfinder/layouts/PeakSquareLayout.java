/*
 * Shows one peak as a square tile made of an icon, a name and a formatted elevation, inflated from
 * a layout resource into this LinearLayout. The theme comes from an XML attribute or a constructor
 * argument and decides where the peak's color goes. In LIGHT the color tints the icon on a white
 * background; in DARK it fills the whole background and the icon and texts turn white. setPeak,
 * setSummitedPeak and clearPeak replace the held peak copy and the texts, while setTheme repaints
 * every color from the held peak. The setLayoutParams override raises any size it is given to a
 * minimum tile size.
 */
package eu.branevex.peakfinder.layouts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.MainActivity.ThemeMode;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.StyleAttrs;
import eu.branevex.peakfinder.model.Peak;
import eu.branevex.peakfinder.util.DensityUtils;
import eu.branevex.peakfinder.util.ElevationFormatter;

public class PeakSquareLayout extends LinearLayout
{
    private ImageView imageView;
    private TextView titleView, descriptionView;
    /**
     * Defaults to DARK; the attribute constructor overwrites it only when the XML supplies a
     * value.
     */
    private ThemeMode theme = ThemeMode.DARK;

    public Peak getPeak()
    {
        return peak;
    }

    /**
     * Holds a copy made by setPeak or setSummitedPeak, so later changes to the caller's object do
     * not reach the tile; getPeak returns this internal copy itself. The field initializer runs
     * before the constructor body, so a peak exists before initViews.
     */
    private Peak peak = new Peak();

    public PeakSquareLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Read custom attributes passed from the XML layout file
        TypedArray ta = getContext().obtainStyledAttributes(attrs, StyleAttrs.themeAttrs);
        // Only index 0 of the styled attribute array is read, as a string parsed by
        // ThemeMode.fromString.
        String thm = ta.getString(0);
        ta.recycle();

        if (thm != null)
            theme = ThemeMode.fromString(thm);

        initViews();
        setTheme(theme);
    }

    public PeakSquareLayout(Context context, ThemeMode theme)
    {
        super(context);
        // initViews repaints with the field's default DARK because the parameter is not stored
        // yet; the following setTheme call stores and applies the requested theme.
        initViews();
        setTheme(theme);
    }

    private void initViews()
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without attaching, so the match-parent params below are in place before
        // addView.
        View customView = inflater.inflate(R.layout.peak_square, this, false);
        customView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        customView.setBackgroundColor(Color.TRANSPARENT);
        addView(customView);

        imageView = customView.findViewById(R.id.peakSquare_image);
        titleView = customView.findViewById(R.id.peakSquare_name);
        descriptionView = customView.findViewById(R.id.peakSquare_ele);

        // This white tint lasts only briefly: setTheme, reached through clearPeak, replaces it
        // before the constructor returns.
        imageView.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        // Must follow the three view lookups, because clearPeak writes to those views.
        clearPeak();
    }

    public void clearPeak()
    {
        // A fresh empty Peak rather than null, so setTheme takes its peak-colored branch using the
        // empty peak's color.
        peak = new Peak();
        titleView.setText(getContext().getString(R.string.No_peak));
        // The placeholder elevation is zero, formatted the same way as real elevations.
        descriptionView.setText(ElevationFormatter.of(0.0).format(getContext()));
        setTheme(theme);
    }

    /**
     * Set a peak to the layout, or clear the layout if the peak is null.
     * @param peak Set peak
     */
    public void setPeak(Peak peak)
    {
        if (peak == null)
        {
            clearPeak();
            return;
        }

        this.peak = new Peak(peak);
        titleView.setText(peak.name);
        // The elevation is truncated to whole units before formatting, e.g. 2345.9 shows as 2345.
        descriptionView.setText(ElevationFormatter.of((int) peak.elevation).format(getContext()));

        // Only the peak color is applied here; text colors stay as the last setTheme call left
        // them.
        if (theme == ThemeMode.LIGHT)
            imageView.setColorFilter(peak.getColor(getContext()), PorterDuff.Mode.SRC_IN);
        else if (theme == ThemeMode.DARK)
            this.setBackgroundColor(peak.getColor(getContext()));
    }

    /**
     * Set a peak to summited appearance of layout.
     * @param peak Set peak
     * @param aboveSeaLevel If active, the peak's own color and elevation are shown,
     *                      otherwise the default peak color and the given elevation
     */
    public void setSummitedPeak(Peak peak, boolean aboveSeaLevel, double elevation)
    {
        this.peak = new Peak(peak);
        titleView.setText(peak.name);
        // Without aboveSeaLevel the tile uses the color from MainActivity.getPeakColor(context,
        // false, 0) and the elevation argument, then returns early, so the peak's own color and
        // elevation are not shown.
        if (!aboveSeaLevel)
        {
            if (theme == ThemeMode.LIGHT)
            {
                imageView.setColorFilter(MainActivity.getPeakColor(getContext(), false, 0), PorterDuff.Mode.SRC_IN);
                titleView.setTextColor(MainActivity.getPeakColor(getContext(), false, 0));
            }
            else if (theme == ThemeMode.DARK)
            {
                this.setBackgroundColor(MainActivity.getPeakColor(getContext(), false, 0));
            }
            // The given elevation is truncated to int, e.g. 812.6 shows as 812.
            descriptionView.setText(ElevationFormatter.of((int) elevation).format(getContext()));
            return;
        }

        if (theme == ThemeMode.LIGHT)
        {
            imageView.setColorFilter(peak.getColor(getContext()), PorterDuff.Mode.SRC_IN);
            // In LIGHT the title goes back to colorPrimary, undoing the color the other branch may
            // have set on an earlier call.
            titleView.setTextColor(getResources().getColor(R.color.colorPrimary));
        }
        else if (theme == ThemeMode.DARK)
        {
            this.setBackgroundColor(peak.getColor(getContext()));
        }

        descriptionView.setText(ElevationFormatter.of((int) peak.elevation).format(getContext()));
        return;
    }

    public void setBackgroundColorSummited(double elevation)
    {
        // The elevation is truncated to int before getPeakColor is asked for a color with its
        // second argument true.
        this.setBackgroundColor(MainActivity.getPeakColor(getContext(), true, (int) elevation));
    }

    public void setTheme(ThemeMode theme)
    {
        this.theme = theme;

        // Without a peak object the colors are neutral: a dark gray icon on white in LIGHT, white
        // icon and texts on colorPrimary in DARK.
        if (peak == null)
        {
            if (theme == ThemeMode.LIGHT)
            {
                this.setBackgroundColor(getResources().getColor(R.color.white));
                imageView.setColorFilter(getResources().getColor(R.color.dkGray), PorterDuff.Mode.SRC_IN);
                titleView.setTextColor(getResources().getColor(R.color.textColor));
                descriptionView.setTextColor(getResources().getColor(R.color.textColor));
            }
            else if (theme == ThemeMode.DARK)
            {
                this.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

                imageView.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                titleView.setTextColor(getResources().getColor(R.color.white));
                descriptionView.setTextColor(getResources().getColor(R.color.white));
            }

            return;
        }

        // With a peak, LIGHT keeps a white background and puts the peak color on the icon, while
        // DARK puts it on the background.
        if (theme == ThemeMode.LIGHT)
        {
            this.setBackgroundColor(getResources().getColor(R.color.white));
            imageView.setColorFilter(peak.getColor(getContext()), PorterDuff.Mode.SRC_IN);
            titleView.setTextColor(getResources().getColor(R.color.colorPrimary));
            descriptionView.setTextColor(getResources().getColor(R.color.textColor));
        }
        else if (theme == ThemeMode.DARK)
        {
            this.setBackgroundColor(peak.getColor(getContext()));
            imageView.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
            titleView.setTextColor(getResources().getColor(R.color.white));
            descriptionView.setTextColor(getResources().getColor(R.color.white));
        }
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params)
    {
        // Only width is exempt for MATCH_PARENT; WRAP_CONTENT is a negative constant and so is
        // raised to 120 dp, and any height constant is raised to 100 dp. For example, a height of
        // WRAP_CONTENT or 80 dp becomes 100 dp. The caller's params object is changed in place.
        if (params.width != ViewGroup.LayoutParams.MATCH_PARENT && params.width < DensityUtils.dpToPx(getContext(), 120.0))
            params.width = DensityUtils.dpToPx(getContext(), 120.0);

        if (params.height < DensityUtils.dpToPx(getContext(), 100.0))
            params.height = DensityUtils.dpToPx(getContext(), 100.0);

        super.setLayoutParams(params);
    }

    public TextView getTitleView()
    {
        return titleView;
    }

    public ImageView getImageView()
    {
        return imageView;
    }

    public TextView getDescriptionView()
    {
        return descriptionView;
    }
}
