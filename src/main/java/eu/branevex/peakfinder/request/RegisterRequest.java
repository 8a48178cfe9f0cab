/*
 * Builds a registration request for either login type and expects a UserProfile reply. It sends
 * the login type code and, for FACEBOOK only, the Facebook credentials. It then sends email,
 * password, gender, names, country and city, birth date parts and picture.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import eu.branevex.peakfinder.model.Gender;
import eu.branevex.peakfinder.model.LoginType;
import eu.branevex.peakfinder.model.UserProfile;
import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;

public class RegisterRequest extends BaseRequest<UserProfile> {

    public RegisterRequest(Context context, LoginType loginType, String fbUserId, String fbToken, String email, String password, Gender gender, String name, String surname, String countryIso, String city, int birthYear, int birthMonth, int birthDay, String picture, Callback<UserProfile> callback) {

        super(context, Action.USER_REGISTER, null, callback);

        Params params = new Params();
        params.put("login_type", loginType.code);
        // The Facebook id and token are added only when the type is FACEBOOK and each value is
        // non-null. Any other type never sends them, even if they are passed in.
        if (loginType == LoginType.FACEBOOK) {
            if (fbUserId != null) {
                params.put("fb_user_id", fbUserId);
            }
            if (fbToken != null) {
                params.put("fb_access_token", fbToken);
            }
        }
        // From here on, every field is put unconditionally, including email and password for a
        // Facebook signup. loginType and gender must be non-null because their codes are read.
        params.put("email", email);
        params.put("password", password);
        params.put("gender", gender.code);
        params.put("first_name", name);
        params.put("last_name", surname);
        params.put("country_iso_id", countryIso);
        params.put("city", city);
        params.putInt("birth_year", birthYear);
        params.putInt("birth_month", birthMonth);
        params.putInt("birth_day", birthDay);
        params.put("profile_picture", picture);

        initParams(context, params);
    }
}
