package eu.branevex.peakfinder.model;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

import eu.branevex.peakfinder.R;

import java.util.Locale;

/**
 * Who may see a record, a profile or a location. The value is the text the server sends and
 * receives (e.g. "public") and the text stored in the user preferences.
 */
public enum Privacy {
    PUBLIC("public"),
    FRIENDS("friends"),
    PRIVATE("private"),
    LOCAL("local");

    public final String value;

    Privacy(String value) {
        this.value = value;
    }

    /**
     * Matches the value, ignoring case and surrounding spaces, so the constant name ("PUBLIC") is
     * read too. Null or unknown text gives null.
     */
    public static Privacy fromString(String value) {
        if (value == null) {
            return null;
        }
        String lookup = value.trim().toLowerCase(Locale.ROOT);
        for (Privacy privacy : Privacy.values()) {
            if (privacy.value.equals(lookup)) {
                return privacy;
            }
        }
        return null;
    }

    /**
     * Like fromString, but null or unknown text gives PUBLIC.
     */
    public static Privacy fromValue(String value) {
        Privacy privacy = fromString(value);
        return privacy != null ? privacy : PUBLIC;
    }

    /**
     * Green for PUBLIC, blue for LOCAL and FRIENDS, dark red for PRIVATE.
     */
    public int getIconColor(Context context) {
        switch (this) {
            case PUBLIC:
                return context.getResources().getColor(R.color.green);
            case PRIVATE:
                return context.getResources().getColor(R.color.redDark);
            default:
                return context.getResources().getColor(R.color.blue);
        }
    }

    /**
     * The public or private icon, tinted with getIconColor, so it shows as a background too.
     */
    public Drawable getIconBackground(Context context) {
        int icon = this == PRIVATE ? R.drawable.privacy_private_ico : R.drawable.privacy_public_ico;
        Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), icon, null);
        if (drawable != null) {
            drawable = drawable.mutate();
            drawable.setColorFilter(getIconColor(context), PorterDuff.Mode.SRC_IN);
        }
        return drawable;
    }
}
