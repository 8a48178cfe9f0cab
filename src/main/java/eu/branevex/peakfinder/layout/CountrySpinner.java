/*
 * A spinner that lists countries, each shown with its flag and its name in the device language. It
 * is filled from CountryList when it is created. An optional leading "all countries" entry can be
 * added, and it is drawn with a world icon. One adapter builds both the closed view and the
 * dropdown rows from the same state. That state is the theme flag and the flag-only flag, and each
 * setter re-sets the adapter so the views are rebuilt with the new value.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.model.Country;
import eu.branevex.peakfinder.model.CountryList;
import eu.branevex.peakfinder.session.DisplayUtils;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class CountrySpinner extends androidx.appcompat.widget.AppCompatSpinner {
    /**
     * True uses the text color for titles and for the world icon tint, and false uses white. The
     * value is read each time a view is bound.
     */
    private boolean darkTheme = true;
    /**
     * When true, the closed spinner shows only a flag, while the dropdown rows still show a flag
     * and a name.
     */
    private boolean flagOnlyWhenMinimized = false;
    private CountryAdapter adapter;

    public CountrySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Index 0 of the CountrySpinner styleable is read as the flag-only option. If the
        // attribute is absent, the field's initial value of false is kept.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CountrySpinner);
        flagOnlyWhenMinimized = a.getBoolean(0, flagOnlyWhenMinimized);
        // Returns the pooled TypedArray so it can be reused.
        a.recycle();

        setUpAdapter();
    }

    private void setUpAdapter(){
        CountryList countryList = new CountryList(getContext(),true);
        adapter = new CountryAdapter(getContext(), 0, countryList);
        setAdapter(adapter);
    }

    /**
     * Matching ignores case and surrounding whitespace on both sides, so " At " finds an entry
     * coded "AT". Returns false when there is no adapter.
     */
    public boolean hasCountry(String iso){
        if(adapter == null)
            return false;
        for (int i = 0; i < adapter.getCount(); i++) {
            Country sp = adapter.getItem(i);
            if (sp != null && Objects.equals(sp.isoCode.toLowerCase().trim(), iso.trim().toLowerCase())){
                return true;
            }
        }

        return false;
    }

    public void addAllOption(){
        // The guards skip an empty list and keep the option to a single entry at position 0. "ALL"
        // lowercases to "all", which is the code hasCountry looks for and the code the adapter
        // uses to show the world icon.
        if(adapter != null && adapter.getCount() > 0 && !hasCountry("all")) {
            adapter.insert(new Country("ALL", "All countries", getContext().getString(R.string.All_countries)), 0);
        }
    }

    /**
     * Returns the code of the current selection, which is "ALL" when the added all-countries entry
     * is selected.
     */
    public String getSelectedCountryIsoId(){
        Country c = (Country) getSelectedItem();
        return c.isoCode;
    }

    public void setDarkTheme(boolean darkTheme) {
        this.darkTheme = darkTheme;
        // Setting the same adapter again makes the spinner rebuild its views, so the new colors
        // take effect.
        if(adapter != null){
            setAdapter(adapter);
        }
    }

    public void setFlagOnlyWhenMinimized(boolean flagOnlyWhenMinimized) {
        this.flagOnlyWhenMinimized = flagOnlyWhenMinimized;
        if(adapter != null){
            setAdapter(adapter);
        }
    }

    /**
     * Selects the first entry whose code equals iso, ignoring case. Unlike hasCountry, no
     * whitespace is trimmed, and when nothing matches the selection stays as it was.
     */
    public void setSelectedCountry(String iso) {
        for (int i = 0; i < adapter.getCount(); i++) {
            Country sp = adapter.getItem(i);
            if (sp != null && Objects.equals(sp.isoCode.toLowerCase(), iso.toLowerCase())){
                setSelection(i);
                break;
            }
        }
    }

    /**
     * Binds Country items. The resource id passed to the constructor is not used by either
     * overridden view, because both build their own layouts.
     */
    public class CountryAdapter extends ArrayAdapter<Country> {
        public CountryAdapter(Context context, int resource, List<Country> objects) {
            super(context, resource, objects);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Country country = getItem(position);
            // In flag-only mode the closed spinner shows a single FlagView 20 dp high instead of
            // the icon-and-title row.
            if(flagOnlyWhenMinimized) {
                // Flag View
                if (convertView == null) {
                    convertView = new FlagView(getContext());
                    convertView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DisplayUtils.dpToPx(getContext(), 20.0)));
                }
                FlagView icon = (FlagView) convertView;
                // A recycled view keeps its previous image and tint, so both are cleared before
                // binding.
                icon.setImageBitmap(null);
                icon.setColorFilter(null);
                if (country != null) {
                    icon.setCountryFlag(country.isoCode);
                    // The "all" entry replaces the flag with the world icon, tinted to match the
                    // theme.
                    if(Objects.equals(country.isoCode.toLowerCase().trim(), "all")){
                        icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.world_ico, null));
                        icon.setColorFilter(darkTheme ? getContext().getResources().getColor(R.color.text) : getContext().getResources().getColor(R.color.white));
                    }
                }
                return convertView;
            }
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.spinner_item_i_t, parent, false);
            }

            ImageView icon = convertView.findViewById(R.id.icon);
            TextView title = convertView.findViewById(R.id.title);
            // The title color follows the theme, so the closed view matches the current
            // background.
            title.setTextColor(darkTheme ? getResources().getColor(R.color.text) : getResources().getColor(R.color.white));
            icon.setImageBitmap(null);
            icon.setColorFilter(null);
            title.setText("");
            if (country != null) {
                // A region-only Locale turns the code into a country name in the device language,
                // so "FR" becomes "France" in English. "ALL" is not a region, so its stored
                // localizedName replaces that name below.
                Locale locale = new Locale("", country.isoCode);
                icon.setImageDrawable(country.getFlagDrawable(getContext()));
                title.setText(locale.getDisplayCountry());
                if(Objects.equals(country.isoCode.toLowerCase().trim(), "all")){
                    icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.world_ico, null));
                    icon.setColorFilter(darkTheme ? getContext().getResources().getColor(R.color.text) : getContext().getResources().getColor(R.color.white));
                    title.setText(country.localizedName);
                }
            }
            return convertView;
        }
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            Country country = getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.spinner_item_i_t, parent, false);
                // Dropdown rows span the full width of the list.
                convertView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            ImageView icon = convertView.findViewById(R.id.icon);
            TextView title = convertView.findViewById(R.id.title);
            // Cleared as in getView because rows are recycled. The title color is never set here,
            // so dropdown rows keep the layout's own color.
            icon.setImageBitmap(null);
            icon.setColorFilter(null);
            title.setText("");
            if (country != null) {
                Locale locale = new Locale("", country.isoCode);
                icon.setImageDrawable(country.getFlagDrawable(getContext()));
                title.setText(locale.getDisplayCountry());
                if(Objects.equals(country.isoCode.toLowerCase().trim(), "all")){
                    icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.world_ico, null));
                    icon.setColorFilter(darkTheme ? getContext().getResources().getColor(R.color.text) : getContext().getResources().getColor(R.color.white));
                    title.setText(country.localizedName);
                }
            }
            return convertView;
        }
    }
}
