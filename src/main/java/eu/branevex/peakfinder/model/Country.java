package eu.branevex.peakfinder.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import eu.branevex.peakfinder.MainActivity;

/**
 * One country: its ISO 3166 code, its English name and its name in the user's language.
 */
public class Country {
    /**
     * The ISO code, e.g. "DE". isoCode holds the same text.
     */
    public final String isoId;
    public final String isoCode;
    public final String name;
    public final String localizedName;

    public Country(String isoId, String name, String localizedName) {
        this.isoId = isoId;
        this.isoCode = isoId;
        this.name = name;
        this.localizedName = localizedName;
    }

    /**
     * The flag drawable for the ISO code, or null when there is none (for example for "ALL").
     */
    public Drawable getFlagDrawable(Context context) {
        return MainActivity.loadFlagDrawable(context, isoId);
    }
}
