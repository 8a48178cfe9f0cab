/*
 * Builds a Void-typed request, so its callback carries no result value; the action and callback go
 * to BaseRequest, then an empty Params goes to initParams.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;

/**
 * Request for Action.USER_CLEAR_EAGLE_EYE_HISTORY. It adds no parameters of its own.
 */
public class ClearEagleEyeHistoryRequest extends BaseRequest<Void> {
    public ClearEagleEyeHistoryRequest(Context context, Callback<Void> callback) {
        super(context, Action.USER_CLEAR_EAGLE_EYE_HISTORY, null, callback);
        Params params = new Params();
        initParams(context, params);
    }
}
