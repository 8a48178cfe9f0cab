/*
 * Shows one year's ascent statistics: the highest peak, counts by elevation group, and a
 * per-country list next to a pie chart. setYearsStats fills all of them and links the list with
 * the pie, so that tapping a row selects its slice and selecting a slice scrolls to its row. Both
 * the list and the pie get the same CountryEntry list, which keeps countries matched by name
 * across the two.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import eu.branevex.peakfinder.PeakActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.binding.UsersStatsYearBinding;
import eu.branevex.peakfinder.model.Peak;
import eu.branevex.peakfinder.model.PeakStatistics;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public class YearsStatsView extends FrameLayout {
    private UsersStatsYearBinding binding;
    private CountryAdapter countryAdapter;
    private PeakStatistics.YearStatistics stats;

    public YearsStatsView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        binding = UsersStatsYearBinding.inflate(LayoutInflater.from(getContext()));
        addView(binding.getRoot());
    }

    public void setYearsStats(PeakStatistics.YearStatistics stats) {
        this.stats = stats;
        // A fresh adapter is made on each call, and the listeners read the field, so they always
        // see the current one.
        countryAdapter = new CountryAdapter(getContext());
        binding.listViewCountries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A tapped row selects the slice with the same country name.
                CountriesPie.CountryEntry entry = countryAdapter.getItem(i);
                if (entry != null) {
                    binding.countriesAscentsPie.selectCountry(entry.name);
                }
            }
        });
        binding.listViewCont.addParentViewGroup(binding.scrollView);
        binding.countriesAscentsPie.setOnCountrySelectedListener(new CountriesPie.OnCountrySelectedListener() {
            @Override
            public void onCountrySelected(CountriesPie.CountryEntry selectedCountry) {
                // A linear search by name finds the slice's row and scrolls it to the top of the
                // list.
                for (int i = 0; i < countryAdapter.getCount(); i++) {
                    CountriesPie.CountryEntry entry = countryAdapter.getItem(i);
                    if (entry != null && Objects.equals(selectedCountry.name, entry.name)) {
                        binding.listViewCountries.smoothScrollToPositionFromTop(i, 0);
                        break;
                    }
                }
            }
        });
        Peak highestPeak = stats.highestPeak;
        // Without a highest peak, the peak view is neither filled nor made clickable.
        if (highestPeak != null) {
            binding.highestPeak.setPeak(highestPeak);
            binding.highestPeak.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the id from the peak the view holds at the time of the click.
                    getContext().startActivity(PeakActivity.newIntent(getContext(), binding.highestPeak.getPeak().id));
                }
            });
        }
        // Passes the four elevation-group counts in order from first to fourth.
        binding.elevationGroups.applyValues(stats.firstGroupCount, stats.secondGroupCount, stats.thirdGroupCount, stats.fourthGroupCount, false);
        binding.elevationGroups.setAscendedPeaks(stats.getAscendedPeaks());
        // One shared list feeds both the adapter and the pie, so each country has the same name in
        // both places.
        ArrayList<CountriesPie.CountryEntry> countryEntries = CountriesPie.CountryEntry.fromMap(stats.countryCounts);
        countryAdapter.clear();
        countryAdapter.addAll(countryEntries);
        binding.listViewCountries.setAdapter(countryAdapter);

        binding.countriesAscentsPie.setEntries(countryEntries);
    }

    private static class CountryAdapter extends ArrayAdapter<CountriesPie.CountryEntry> {
        public CountryAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CountriesPie.CountryEntry countryEntry = getItem(position);
            // Rows are recycled, and a null entry leaves the recycled row's old content.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.my_stats_country_ascents_row, parent, false);
            }
            FlagView flag = convertView.findViewById(R.id.flagView);
            TextView title = convertView.findViewById(R.id.title);
            TextView description = convertView.findViewById(R.id.description);
            if (countryEntry != null) {
                flag.setCountryFlag(countryEntry.name);
                // The entry name is used as an ISO country code, so a Locale with only a country
                // gives its localized name.
                title.setText(new Locale("", countryEntry.name).getDisplayName());
                // The row shows the count followed by the localized count_records label.
                description.setText(countryEntry.count + " " + getContext().getString(R.string.count_records));
            }
            return convertView;
        }
    }
}
