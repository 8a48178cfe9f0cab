/*
 * Builds a request with no parameters whose result type is JSONArray, so the callback receives a
 * list rather than an object.
 */
package eu.branevex.peakfinder.network.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.request.BaseRequest;

import org.json.JSONArray;

/**
 * Sends MANAGER_USERS_GET_AGE_PROFILE with no parameters. The callback receives a JSONArray.
 */
public class GetUsersAgeProfileRequest extends BaseRequest<JSONArray> {

    public GetUsersAgeProfileRequest(Context context, Callback<JSONArray> callback) {
        super(context, Action.MANAGER_USERS_GET_AGE_PROFILE, null, callback);

        // The empty Params still goes through initParams, after super has set the action and
        // callback.
        initParams(context, new Params());
    }
}
