/*
 * Displays a country row with a flag and a localized name, both derived from an ISO country code
 * that is kept for getCountryIsoId.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import eu.branevex.peakfinder.binding.CountryRowBinding;

import java.util.Locale;

public class CountryIsoView extends FrameLayout {
    private CountryRowBinding binding;
    private String countryIsoId = "";

    public CountryIsoView(Context context) {
        super(context);
        initViews();
    }

    private void initViews(){
        binding = CountryRowBinding.inflate(LayoutInflater.from(getContext()));
        addView(binding.getRoot());
    }

    public String getCountryIsoId() {
        return countryIsoId;
    }

    public void setCountryIsoId(String countryIsoId) {
        this.countryIsoId = countryIsoId;
        // A Locale with an empty language and only a country code gives the country's name in the
        // device language, for example "AT" gives "Austria" in English; Java falls back to the
        // code itself when it has no name.
        Locale l = new Locale("", countryIsoId);
        binding.flag.setCountryFlag(countryIsoId);
        binding.name.setText(l.getDisplayCountry());
    }
}
