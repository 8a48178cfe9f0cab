/*
 * Shows one peak as a row with its name, a formatted elevation and an icon whose colors depend on
 * the system dark mode, the row's own theme flag and the elevation. A tap toggles selection, but
 * only after setSelectable(true), and every accepted change redraws the icon and notifies the
 * SelectionListener. A long press opens the peak screen when a non-zero peakId is bound. Both
 * constructors call setPeak, which binds in metric units.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.PeakActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.binding.PeakRowSimpleBinding;
import eu.branevex.peakfinder.model.Peak;
import eu.branevex.peakfinder.session.ElevationFormatter;

/**
 * Simple selectable peak row with name, elevation and icon.
 */
public class PeakItemView extends FrameLayout
{
    /**
     * Zero means no peak is bound, and a long press then does nothing.
     */
    public int peakId = 0;
    public double elevation = 0;
    public boolean metricUnits = true;

    private PeakRowSimpleBinding binding;
    /**
     * Decides whether the accent color fills the icon background (true) or tints the icon on a
     * transparent background (false).
     */
    private boolean darkTheme = true;
    /**
     * False by default, so selection is ignored until setSelectable(true) is called.
     */
    private boolean selectable = false;
    private SelectionListener interactionListener;

    public PeakItemView(Context context, Peak peak, boolean darkTheme)
    {
        super(context);
        this.darkTheme = darkTheme;
        initView();
        setPeak(peak);
    }

    public PeakItemView(Context context, Peak peak)
    {
        // This constructor keeps the default dark theme flag of true.
        super(context);
        initView();
        setPeak(peak);
    }

    private void initView()
    {
        binding = PeakRowSimpleBinding.inflate(LayoutInflater.from(getContext()));
        addView(binding.getRoot());
        setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                setSelected(!isSelected());
            }
        });
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (peakId != 0)
                {
                    // Launch the PeakActivity for this peak
                    Intent intent = PeakActivity.newIntent(getContext(), peakId);
                    getContext().startActivity(intent);
                }
                return true; // Consume the long click event
            }
        });
        // Runs once here with elevation 0, before the constructor calls setPeak, which recolors
        // the icon for the real elevation.
        updateColors();
    }

    public boolean isSelectable()
    {
        return selectable;
    }

    /**
     * Chooses one of four color combinations from the system dark mode and darkTheme. Only the
     * plain color on an accent background differs by mode: blackLt in dark mode and white
     * otherwise. The accent color is taken from the unit flag and the elevation truncated to whole
     * units.
     */
    public void updateColors()
    {
        if(MainActivity.isDarkMode(getContext()))
        {
            if(darkTheme)
            {
                binding.iconCont.setBackgroundColor(MainActivity.pickAccentColor(getContext(), metricUnits, (int) elevation));
                binding.icon.setColorFilter(getResources().getColor(R.color.blackLt));
            }
            else
            {
                binding.iconCont.setBackgroundColor(Color.TRANSPARENT);
                binding.icon.setColorFilter(MainActivity.pickAccentColor(getContext(), metricUnits, (int)elevation));
            }
        }
        else
        {
            if(darkTheme)
            {
                binding.iconCont.setBackgroundColor(MainActivity.pickAccentColor(getContext(), metricUnits, (int) elevation));
                binding.icon.setColorFilter(Color.WHITE);
            }
            else
            {
                binding.iconCont.setBackgroundColor(Color.TRANSPARENT);
                binding.icon.setColorFilter(MainActivity.pickAccentColor(getContext(), metricUnits, (int)elevation));
            }
        }
        // The icon image shows selection state and is reset on every call, so a theme change keeps
        // the selected look.
        if(isSelected())
            binding.icon.setImageDrawable(MainActivity.loadDrawable(getContext(), R.drawable.selected_ico_inverted));
        else
            binding.icon.setImageDrawable(MainActivity.loadDrawable(getContext(), R.drawable.peak_ico));
    }

    public void bindData(int peakId, String peakName, boolean metricUnits, int elevation)
    {
        this.peakId = peakId;
        this.metricUnits = metricUnits;
        // The whole-number elevation is stored as a double and formatted as meters for the
        // description line.
        this.elevation = (double)elevation;

        binding.name.setText(peakName);
        binding.description.setText(ElevationFormatter.fromMeters(this.elevation).format(getContext()));
        updateColors();
    }

    public void bindPeak(Peak peak, boolean metricSystem)
    {
        // The peak's elevation is truncated to int before binding.
        bindData(peak.id, peak.name, metricSystem, (int) peak.ele);
    }

    public SelectionListener getInteractionListener()
    {
        return interactionListener;
    }

    public void setDescription(String descriptionText)
    {
        binding.description.setText(descriptionText);
    }

    public void setInteractionListener(SelectionListener interactionListener)
    {
        this.interactionListener = interactionListener;
    }

    public void setPeak(Peak peak)
    {
        // Always binds in metric units, whatever the caller's unit setting is.
        bindPeak(peak, true);
    }

    public void setSelectable(boolean selectable)
    {
        this.selectable = selectable;
    }

    // Called when the view is clicked
    @Override
    public void setSelected(boolean selected)
    {
        // The call is dropped when the row is not selectable: the state, colors and listener stay
        // untouched.
        if(!isSelectable())
            return;
        super.setSelected(selected);
        updateColors();
        // The listener gets the requested value on every accepted call, even when the state did
        // not change.
        if(interactionListener != null)
            interactionListener.onSelectionChanged(selected);
    }

    public void setTheme(boolean darkTheme)
    {
        this.darkTheme = darkTheme;
        updateColors();
    }

    /**
     * Notified when the selection state of the view changes.
     */
    public interface SelectionListener
    {
        public void onSelectionChanged(boolean selected);
    }
}
