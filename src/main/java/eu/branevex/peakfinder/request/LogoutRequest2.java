package eu.branevex.peakfinder.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;

public class LogoutRequest2 extends BaseRequest<Void> {

    /**
     * initParams is never called, so this request sets no parameters.
     */
    public LogoutRequest2(Context context, Callback<Void> callback) {
        super(context, Action.USER_LOGOUT, null, callback);
    }
}
