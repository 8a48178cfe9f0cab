package eu.branevex.peakfinder.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;

public class LogoutRequest extends BaseRequest<Void> {

    /**
     * No parameters of its own; the common ones carry the session that the server ends.
     */
    public LogoutRequest(Context context, Callback<Void> callback) {
        super(context, Action.USER_LOGOUT, null, callback);
        initParams(context, new Params());
    }
}
