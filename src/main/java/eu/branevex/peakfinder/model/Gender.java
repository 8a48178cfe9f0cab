/*
 * Converts between the two genders and their one-letter codes M and F, and looks up a full or
 * short display string for each from the app's string resources.
 */
package eu.branevex.peakfinder.model;

import android.content.Context;

import eu.branevex.peakfinder.R;

public enum Gender {
    MALE("M"),
    FEMALE("F");

    public String code = "";

    private Gender(String _code) {
        this.code = _code;
    }

    /**
     * Both sides are trimmed and upper-cased before comparing, so " f " gives FEMALE; null input
     * or an unmatched code gives null rather than throwing.
     */
    public static Gender fromCode(String code) {
        if (code == null) {
            return null;
        }

        String upcode = code.trim().toUpperCase();

        for (Gender g : Gender.values()){
            if (g.code.trim().toUpperCase().equals(upcode)) {
                return g;
            }
        }
        return null;
    }

    /**
     * Returns _default when fromCode finds no match; for example, an empty code with MALE as the
     * default gives MALE.
     */
    public static Gender fromCodeOrDefault(String code, Gender _default) {
        Gender result = Gender.fromCode(code);
        if (result == null) {
            result = _default;
        }
        return result;
    }

    public String getLabel(Context context) {
        int id = 0;
        switch (this) {
            case MALE:
                id = R.string.Male;
                break;
            case FEMALE:
                id = R.string.Female;
                break;
        }
        return id == 0 ? "" : context.getString(id);
    }

    public String getShortLabel(Context context) {
        int id = 0;
        switch (this) {
            case MALE:
                id = R.string.gender_male_M;
                break;
            case FEMALE:
                id = R.string.gender_female_F;
                break;
        }
        return id == 0 ? "" : context.getString(id);
    }

}
