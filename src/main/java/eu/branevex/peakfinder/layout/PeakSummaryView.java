/*
 * Shows a peak as a list entry: the square peak block, the peak name and one flag per country code
 * of the peak. The theme flag is passed to the square block both at creation and through
 * setDarkTheme. setPeak rebuilds the flag strip each time it is called.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.binding.PeakRowBinding;
import eu.branevex.peakfinder.model.Peak;
import eu.branevex.peakfinder.session.DisplayUtils;

/**
 * Displays peak as item in a list.
 */
public class PeakSummaryView extends FrameLayout
{
    private PeakRowBinding binding;
    public boolean darkTheme = true;

    public PeakSummaryView(Context context, boolean darkTheme)
    {
        super(context);
        // Set before initView, which passes the flag to the square block.
        this.darkTheme = darkTheme;
        initView();
    }

    private void initView()
    {
        binding = PeakRowBinding.inflate(LayoutInflater.from(getContext()));
        this.addView(binding.getRoot());
        binding.peakSquareLayout.setDarkTheme(darkTheme);
        // In dark mode the title is turned white once here. setDarkTheme does not change the title
        // color later.
        if(MainActivity.isDarkMode(getContext()))
            binding.titleText.setTextColor(getResources().getColor(R.color.white));
    }

    public void setDarkTheme(boolean darkTheme)
    {
        this.darkTheme = darkTheme;
        binding.peakSquareLayout.setDarkTheme(darkTheme);
    }

    public void setPeak(Peak peak)
    {
        binding.peakSquareLayout.setPeak(peak);
        binding.titleText.setText(peak.name);
        // The flags are cleared first, so calling setPeak again replaces the flags rather than
        // adding to them.
        binding.flagsContainer.removeAllViews();
        int margin = DisplayUtils.dpToPx(getContext(), 2);
        for(String countryCode : peak.countries)
        {
            FlagView flagView = new FlagView(getContext());
            // Each flag is 15 dp high with a width that wraps its content, and has a 2 dp margin
            // on every side.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DisplayUtils.dpToPx(getContext(), 15));
            layoutParams.setMargins(margin, margin, margin, margin);

            flagView.setLayoutParams(layoutParams);
            flagView.setCountryFlag(countryCode);
            binding.flagsContainer.addView(flagView);
        }
    }
}
