/*
 * Sends the LOGS_REMOVE_ALL action with no arguments of its own, passing the action and callback
 * to BaseRequest and an empty Params to initParams.
 */
package eu.branevex.peakfinder.network.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.request.BaseRequest;

/**
 * Sends LOGS_REMOVE_ALL with no parameters. The callback receives an Integer.
 */
public class RemoveAllLogsRequest extends BaseRequest<Integer> {

    public RemoveAllLogsRequest(Context context, Callback<Integer> callback) {
        super(context, Action.LOGS_REMOVE_ALL, null, callback);
        initParams(context, new Params());
    }
}
