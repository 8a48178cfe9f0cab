/*
 * A spinner of countries that fills its adapter from a CountryList at construction and draws each
 * entry as a flag plus a localized country name. The inner CountryAdapter reads the spinner's
 * theme and flagOnlyWhenMinimized fields every time it builds a view. Because of that, the setters
 * for those fields re-set the same adapter to make the spinner redraw in the new mode. An
 * all-countries entry can be put first with addAllOption, and entries are looked up by isoId
 * without regard to case. In flag-only mode the collapsed spinner shows just a FlagView, while the
 * open drop-down still shows flag and name.
 */
package eu.branevex.peakfinder.layouts;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.StyleAttrs;
import eu.branevex.peakfinder.model.Country;
import eu.branevex.peakfinder.model.CountryList;
import eu.branevex.peakfinder.util.DensityUtils;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class CountrySpinner extends AppCompatSpinner
{
    /**
     * Backing adapter for the country list; assigned only in initAdapter, which the constructor
     * calls.
     */
    private CountryAdapter adapter;
    /**
     * Picks the tint and text colours in getView; stays DARK unless setTheme is called.
     */
    private MainActivity.ThemeMode theme = MainActivity.ThemeMode.DARK;
    private boolean flagOnlyWhenMinimized = false;

    public CountrySpinner(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Reads the first attribute of the CountrySpinner styleable into flagOnlyWhenMinimized,
        // keeping false when it is absent. The TypedArray is recycled before init builds the
        // adapter.
        TypedArray a = getContext().obtainStyledAttributes(attrs, StyleAttrs.CountrySpinner);
        flagOnlyWhenMinimized = a.getBoolean(0, flagOnlyWhenMinimized);
        a.recycle();

        init();
    }

    private void init()
    {
        this.initAdapter();
    }

    private void initAdapter()
    {
        CountryList list = new CountryList(getContext(), true);
        // Resource id 0 is never inflated through the base class, because CountryAdapter overrides
        // both getView and getDropDownView.
        this.adapter = new CountryAdapter(getContext(), 0, list);

        this.setAdapter(this.adapter);
    }

    /**
     * Returns true if any entry's isoId matches countryCode once both are trimmed and lower-cased,
     * so "DE " and "de" match the same entry. Returns false while the adapter is null.
     */
    public boolean containsCountry(String countryCode)
    {
        if (adapter == null)
            return false;

        for (int i = 0; i < adapter.getCount(); i++)
        {
            Country c = adapter.getItem(i);

            if (c != null && Objects.equals(c.isoId.toLowerCase().trim(), countryCode.trim().toLowerCase()))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Inserts the all-countries entry at position 0 so it is listed first. It does this only when
     * the list already has entries and no entry with id "all" in any case exists, so repeated
     * calls add it once.
     */
    public void addAllOption()
    {
        if (adapter != null && adapter.getCount() > 0)
        {
            // Add all option
            if (!this.containsCountry("all"))
                adapter.insert(new Country("ALL", "All countries", getContext().getString(R.string.All_countries)), 0);
        }
    }

    /**
     * Casts the current selection to Country and returns its isoId.
     */
    public String getSelectedCountryIsoId()
    {
        Country c = (Country)this.getSelectedItem();
        return c.isoId;
    }


    public MainActivity.ThemeMode getTheme()
    {
        return theme;
    }

    /**
     * Stores the mode and re-sets the adapter so the collapsed view is built again, since getView
     * reads this field on every call.
     */
    public void setFlagOnlyWhenMinimized(boolean flagOnlyWhenMinimized)
    {
        this.flagOnlyWhenMinimized = flagOnlyWhenMinimized;
        if (this.adapter != null) this.setAdapter(this.adapter);
    }

    /**
     * Selects the first entry whose isoId equals countryCode, ignoring case; if none matches, the
     * current selection is left as it is.
     */
    public void setSelectedCountry(String countryCode)
    {
        for (int i = 0; i < adapter.getCount(); i++)
        {
            Country c = adapter.getItem(i);

            if (c != null && Objects.equals(c.isoId.toLowerCase(), countryCode.toLowerCase()))
            {
                this.setSelection(i);
                return;
            }
        }
    }

    /**
     * Uses the same redraw step as setFlagOnlyWhenMinimized: re-setting the adapter makes getView
     * run again with the new theme's colours.
     */
    public void setTheme(MainActivity.ThemeMode theme)
    {
        this.theme = theme;
        if (this.adapter != null) this.setAdapter(this.adapter);
    }
    
    


    /**
     * A non-static inner class, so its views can read the enclosing spinner's theme and
     * flagOnlyWhenMinimized at bind time.
     */
    public class CountryAdapter extends ArrayAdapter<Country>
    {
        public CountryAdapter(Context context, int textViewResourceId, List<Country> objects)
        {
            super(context, textViewResourceId, objects);
        }

        /**
         * Builds each row of the open list, always as icon plus title, whatever
         * flagOnlyWhenMinimized is set to. A recycled convertView is cleared first so a row never
         * keeps the previous item's flag, tint or text.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            // Getting the ItemData object from the adapter at this position (selected item)
            Country country = getItem(position);

            if (convertView == null)
            {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.spinner_item_i_t, parent, false);
            }

            // Lookup view for data population
            ImageView icon = convertView.findViewById(R.id.icon);
            TextView title = convertView.findViewById(R.id.title);

            // Clear
            icon.setImageBitmap(null);
            icon.setColorFilter(null);
            title.setText("");

            if (country != null)
            {
                // A Locale with an empty language and the isoId as region makes getDisplayCountry
                // return that region's name in the default display language.
                Locale l = new Locale("", country.isoId);

                // Populate the data into the template view using the data object
                icon.setImageDrawable(country.getFlag(getContext()));
                title.setText(l.getDisplayCountry());

                // The all-countries entry swaps the flag for a world icon tinted colorPrimaryDark,
                // and shows its stored localizedName instead of a region name.
                if (Objects.equals(country.isoId.toLowerCase().trim(), "all"))
                {
                    icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.world_ico));
                    icon.setColorFilter(getContext().getResources().getColor(R.color.colorPrimaryDark));
                    title.setText(country.localizedName);
                }
            }


            // Return the completed view to render on screen
            return convertView;
        }

        /**
         * Builds the collapsed view. In flag-only mode this is a bare FlagView 20dp high with
         * wrap-content width, and FlagView's onMeasure sets the width to 3/2 of the height, so
         * 20dp gives 30dp.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            Country country = getItem(position);

            if (flagOnlyWhenMinimized)
            {
                if (convertView == null)
                {
                    convertView = new FlagView(getContext());
                    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DensityUtils.dpToPx(getContext(), 20.0));

                    convertView.setLayoutParams(lp);
                }

                FlagView icon = (FlagView)convertView;

                // Clear
                icon.setImageBitmap(null);
                icon.setColorFilter(null);

                if (country != null)
                {
                    // Sets the flag for the code; for the all-countries entry it is replaced by
                    // the world icon just below.
                    icon.setCountryFlag(country.isoId);

                    if (Objects.equals(country.isoId.toLowerCase().trim(), "all"))
                    {
                        icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.world_ico));

                        // The world icon tint follows the theme: white on LIGHT, textColor on
                        // DARK, and no tint for any other mode.
                        if (theme == MainActivity.ThemeMode.LIGHT)
                            icon.setColorFilter(getContext().getResources().getColor(R.color.white));
                        else if (theme == MainActivity.ThemeMode.DARK)
                            icon.setColorFilter(getContext().getResources().getColor(R.color.textColor));
                    }
                }
            }
            else
            {
                if (convertView == null)
                {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    convertView = inflater.inflate(R.layout.spinner_item_i_t, parent, false);
                }

                // Lookup view for data population
                ImageView icon = convertView.findViewById(R.id.icon);
                TextView title = convertView.findViewById(R.id.title);

                // Title colour is textColor for DARK and white for any other mode.
                title.setTextColor(theme == MainActivity.ThemeMode.DARK ? getResources().getColor(R.color.textColor) : getResources().getColor(R.color.white));

                // Clear
                icon.setImageBitmap(null);
                icon.setColorFilter(null);
                title.setText("");

                if (country != null)
                {
                    Locale l = new Locale("", country.isoId);

                    // Populate the data into the template view using the data object
                    icon.setImageDrawable(country.getFlag(getContext()));
                    title.setText(l.getDisplayCountry());

                    if (Objects.equals(country.isoId.toLowerCase().trim(), "all"))
                    {
                        icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.world_ico));
                        icon.setColorFilter(getContext().getResources().getColor(R.color.colorPrimaryDark));
                        title.setText(country.localizedName);
                    }
                }
            }

            return convertView;
        }
    }
}
