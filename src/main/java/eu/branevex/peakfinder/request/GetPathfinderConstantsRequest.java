/*
 * Fetches the pathfinder constants as a raw JSONObject. The request carries no parameters of its
 * own; only an empty Params is handed to initParams.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import org.json.JSONObject;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;

public class GetPathfinderConstantsRequest extends BaseRequest<JSONObject> {

    public GetPathfinderConstantsRequest(Context context, Callback<JSONObject> callback) {

        super(context, Action.PATHFINDER_GET_CONSTANTS, null, callback);

        Params params = new Params();

        initParams(context, params);
    }
}
