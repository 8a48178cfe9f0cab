/*
 * Sends the MANAGER_GET_PURCHASE_LOGS action with no parameters and delivers the reply to the
 * callback as a JSONArray.
 */
package eu.branevex.peakfinder.network.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.request.BaseRequest;

import org.json.JSONArray;

public class ArrayRequest extends BaseRequest<JSONArray> {

    public ArrayRequest(Context context, Callback<JSONArray> callback) {
        super(context, Action.MANAGER_GET_PURCHASE_LOGS, null, callback);
        // initParams is still called with an empty Params, as every request here does after its
        // super call.
        initParams(context, new Params());
    }
}
