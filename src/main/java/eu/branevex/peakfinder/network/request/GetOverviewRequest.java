/*
 * Wraps one server action in a BaseRequest typed to JSONObject: the constructor names the action
 * and callback in the super call, then hands an empty parameter set to initParams.
 */
package eu.branevex.peakfinder.network.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.request.BaseRequest;

import org.json.JSONObject;

/**
 * Sends MANAGER_GET_OVERVIEW with no parameters. The callback receives a JSONObject.
 */
public class GetOverviewRequest extends BaseRequest<JSONObject> {

    public GetOverviewRequest(Context context, Callback<JSONObject> callback) {
        super(context, Action.MANAGER_GET_OVERVIEW, null, callback);
        initParams(context, new Params());
    }
}
