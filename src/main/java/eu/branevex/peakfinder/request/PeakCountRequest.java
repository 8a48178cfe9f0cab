/*
 * Builds a request under Action.USER_GET_ID that has no parameters of its own; the callback is
 * typed to receive an Integer.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;

public class PeakCountRequest extends BaseRequest<Integer> {
    public PeakCountRequest(Context context, Callback<Integer> callback) {
        super(context, Action.USER_GET_ID, null, callback);
        Params params = new Params();
        initParams(context, params);
    }
}
