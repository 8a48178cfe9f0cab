package eu.branevex.peakfinder.request;

import android.content.Context;

import org.json.JSONObject;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;

public class GetCurrentUserRequest extends BaseRequest<JSONObject> {

    public GetCurrentUserRequest(Context context, Callback<JSONObject> callback) {

        super(context, Action.PATHFINDER_GET_CONSTANTS, null, callback);

        // No user id is sent. The empty Params still goes through initParams.
        Params params = new Params();

        initParams(context, params);
    }
}
