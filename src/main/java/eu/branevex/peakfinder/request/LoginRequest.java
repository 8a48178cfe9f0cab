/*
 * Builds the email-and-password login under the same USER_LOGIN action as FacebookLoginRequest,
 * which sends fb_user_id and fb_access_token instead.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import eu.branevex.peakfinder.model.UserProfile;
import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;

public class LoginRequest extends BaseRequest<UserProfile> {

    /**
     * Email and password are sent as given. The callback receives a UserProfile.
     */
    public LoginRequest(Context context, String email, String password, Callback<UserProfile> callback) {

        super(context, Action.USER_LOGIN, null, callback);

        // Both keys are put unconditionally, with no checks on either value.
        Params params = new Params();
        params.put("email", email);
        params.put("password", password);

        initParams(context, params);
    }
}
