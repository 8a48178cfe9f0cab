package eu.branevex.peakfinder.model;

import android.content.Context;

import androidx.core.os.ConfigurationCompat;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * All countries that java.util.Locale knows, by ISO 3166 code, with English and localized names.
 */
public class CountryList extends ArrayList<Country> {

    /**
     * Names are localized in the language of the context's configuration. With sortByName the
     * list is ordered by localized name, otherwise by ISO code.
     */
    public CountryList(Context context, boolean sortByName) {
        Locale userLocale = ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0);
        for (String iso : Locale.getISOCountries()) {
            Locale country = new Locale("", iso);
            add(new Country(iso, country.getDisplayCountry(Locale.ENGLISH), country.getDisplayCountry(userLocale)));
        }
        if (sortByName) {
            final Collator collator = Collator.getInstance(userLocale);
            Collections.sort(this, new Comparator<Country>() {
                @Override
                public int compare(Country a, Country b) {
                    return collator.compare(a.localizedName, b.localizedName);
                }
            });
        }
    }
}
