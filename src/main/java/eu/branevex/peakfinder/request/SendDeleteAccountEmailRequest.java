/*
 * Builds a Void-result BaseRequest for the delete-account email action from nothing but a context
 * and a callback.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;

/**
 * Request for Action.USER_SEND_DELETE_ACCOUNT_EMAIL. It adds no parameters of its own.
 */
public class SendDeleteAccountEmailRequest extends BaseRequest<Void> {
    public SendDeleteAccountEmailRequest(Context context, Callback<Void> callback) {
        // The base constructor gets null params, and initParams supplies the empty set afterwards.
        super(context, Action.USER_SEND_DELETE_ACCOUNT_EMAIL, null, callback);
        Params params = new Params();
        initParams(context, params);
    }
}
