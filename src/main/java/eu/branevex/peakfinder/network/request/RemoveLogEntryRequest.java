/*
 * Builds a one-parameter request: the action and callback go to BaseRequest, then a fresh Params
 * holding the id goes to initParams.
 */
package eu.branevex.peakfinder.network.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.request.BaseRequest;

/**
 * Sends LOG_REMOVE for a single id and expects an Integer back.
 */
public class RemoveLogEntryRequest extends BaseRequest<Integer> {

    public RemoveLogEntryRequest(Context context, int id, Callback<Integer> callback) {
        super(context, Action.LOG_REMOVE, null, callback);

        Params params = new Params();
        // putInt gets the id with no range check, so 0 or a negative id goes in as given.
        params.putInt("id", id);

        initParams(context, params);
    }
}
