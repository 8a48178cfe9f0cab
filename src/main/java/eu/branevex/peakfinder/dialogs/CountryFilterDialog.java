/*
 * Shows controls for country, GPX track, pictures and verified-only, and turns their current state
 * into a PeakSearch filter when asked. Nothing is applied until a caller reads getFilter.
 */
package eu.branevex.peakfinder.dialogs;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.binding.RecordsFilterDialogBinding;
import eu.branevex.peakfinder.layout.CountrySpinner;
import eu.branevex.peakfinder.model.Country;
import eu.branevex.peakfinder.model.PeakSearch;

public class CountryFilterDialog extends AlertDialog
{

    public CountryFilterDialog(Context context) {
        super(context);
        binding = RecordsFilterDialogBinding.inflate(getLayoutInflater());
        setView(binding.getRoot());

        CountrySpinner.CountryAdapter countryAdapter = (CountrySpinner.CountryAdapter)binding.country.getAdapter();
        // Inserts an ALL entry at position 0 so the spinner can offer every country. getFilter
        // lowercases it like any other id, giving "all".
        countryAdapter.insert(new Country("ALL", "All countries", context.getString(R.string.All_countries)), 0);
    }

    public PeakSearch getFilter()
    {
        PeakSearch filter = new PeakSearch();
        filter.country = binding.country.getSelectedCountryIsoId().toLowerCase();
        filter.withTrack = binding.hasGPX.isChecked();
        filter.withPictures = binding.hasPictures.isChecked();
        filter.verifiedOnly = binding.verified.isChecked();
        return filter;
    }

    private RecordsFilterDialogBinding binding;
}
