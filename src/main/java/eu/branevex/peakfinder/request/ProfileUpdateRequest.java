/*
 * Builds a USER_UPDATE request that sends every editable profile field at once: name, birth date,
 * hide_age, country, city, two privacy levels and both picture references. It asks for the updated
 * UserProfile, with optional UserOptions under return_options.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.model.Gender;
import eu.branevex.peakfinder.model.UserProfile;
import eu.branevex.peakfinder.model.Privacy;
import eu.branevex.peakfinder.model.UserOptions;

public class ProfileUpdateRequest extends BaseRequest<UserProfile> {
    public ProfileUpdateRequest(Context context, Gender gender, String firstName, String lastName,
                                int year, int month, int day, boolean hide_age, String countryIsoId,
                                String city, Privacy account_privacy, Privacy eagle_eye_privacy,
                                String profile_picture, String background_picture,
                                UserOptions options, Callback<UserProfile> callback) {
        super(context, Action.USER_UPDATE, null, callback);
        Params params = new Params();
        // gender, account_privacy and eagle_eye_privacy must be non-null, since their code or
        // value field is read directly.
        params.put("gender", gender.code);
        params.put("first_name", firstName);
        params.put("last_name", lastName);
        // Year, month and day are sent as three separate ints and are not checked here as a valid
        // date.
        params.putInt("birth_year", year);
        params.putInt("birth_month", month);
        params.putInt("birth_day", day);
        // The flag travels as the string "1" or "0" rather than through putBoolean, so true
        // becomes "1".
        params.put("hide_age", hide_age ? "1" : "0");
        params.put("country_iso_id", countryIsoId);
        params.put("city", city);
        params.put("account_privacy", account_privacy.value);
        params.put("eagle_eye_privacy", eagle_eye_privacy.value);
        params.put("profile_picture", profile_picture);
        params.put("background_picture", background_picture);
        if (options != null) {
            params.putJsonObject("return_options", options.toJson());
        }
        initParams(context, params);
    }
}
