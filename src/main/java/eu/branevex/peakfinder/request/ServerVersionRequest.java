/*
 * Builds a request under Action.USER_GET_SUMMIT_TRIAL that has no parameters of its own; the
 * callback is typed to receive an Integer.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;

public class ServerVersionRequest extends BaseRequest<Integer> {
    public ServerVersionRequest(Context context, Callback<Integer> callback) {
        super(context, Action.USER_GET_SUMMIT_TRIAL, null, callback);
        Params params = new Params();
        initParams(context, params);
    }
}
