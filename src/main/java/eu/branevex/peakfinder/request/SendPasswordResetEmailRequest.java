/*
 * Builds a Void-result BaseRequest for the password-reset email action, carrying one "email"
 * field.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;

/**
 * Request for Action.USER_SEND_PASSWORD_RESET_EMAIL. The email string is forwarded as given.
 */
public class SendPasswordResetEmailRequest extends BaseRequest<Void> {
    public SendPasswordResetEmailRequest(Context context, String email, Callback<Void> callback) {
        super(context, Action.USER_SEND_PASSWORD_RESET_EMAIL, null, callback);
        Params params = new Params();
        params.put("email", email);
        // initParams runs after the field is put, so the set it receives already holds the email,
        // while the base constructor got null.
        initParams(context, params);
    }
}
