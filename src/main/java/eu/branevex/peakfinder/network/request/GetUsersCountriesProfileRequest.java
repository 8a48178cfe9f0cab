/*
 * Builds a manager request with no parameters and a JSONObject result: a super call with the
 * action, null and the callback, then initParams with an empty Params.
 */
package eu.branevex.peakfinder.network.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.request.BaseRequest;

import org.json.JSONObject;

/**
 * Sends MANAGER_USERS_GET_COUNTRIES_PROFILE with no parameters. The callback receives a
 * JSONObject.
 */
public class GetUsersCountriesProfileRequest extends BaseRequest<JSONObject> {

    public GetUsersCountriesProfileRequest(Context context, Callback<JSONObject> callback) {
        super(context, Action.MANAGER_USERS_GET_COUNTRIES_PROFILE, null, callback);
        // Nothing is put into Params, so the request carries no keys of its own.
        initParams(context, new Params());
    }
}
