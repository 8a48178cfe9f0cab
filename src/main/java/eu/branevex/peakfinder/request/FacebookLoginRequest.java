/*
 * Logs a user in with a Facebook user id and access token, under the same USER_LOGIN action as the
 * email login, and delivers a UserProfile to the callback.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import eu.branevex.peakfinder.model.UserProfile;
import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;

public class FacebookLoginRequest extends BaseRequest<UserProfile> {

    public FacebookLoginRequest(Context context, String userId, String token, Callback<UserProfile> callback) {

        super(context, Action.USER_LOGIN, null, callback);

        Params params = new Params();
        // These two keys match the ones RegisterRequest sends for a Facebook signup.
        params.put("fb_user_id", userId);
        params.put("fb_access_token", token);

        initParams(context, params);
    }
}
