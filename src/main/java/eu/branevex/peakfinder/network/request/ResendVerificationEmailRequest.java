/*
 * Builds a manager request for one user, typed to a String result: super gets the action and
 * callback, then Params with the user id goes to initParams.
 */
package eu.branevex.peakfinder.network.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.request.BaseRequest;

/**
 * Sends MANAGER_USER_RESEND_VERIFICATION_EMAIL for one user. user_id is the only parameter.
 */
public class ResendVerificationEmailRequest extends BaseRequest<String> {

    public ResendVerificationEmailRequest(Context context, int userId, Callback<String> callback) {

        super(context, Action.MANAGER_USER_RESEND_VERIFICATION_EMAIL, null, callback);

        Params params = new Params();
        // userId is not checked here, so any int, including 0, goes in under user_id.
        params.putInt("user_id", userId);

        initParams(context, params);
    }
}
