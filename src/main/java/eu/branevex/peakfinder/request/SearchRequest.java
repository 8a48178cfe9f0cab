/*
 * Runs a global text search and returns the raw JSONObject. It sets separate result limits for
 * peaks and users, plus an optional position and optional peak and user option objects.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import org.json.JSONObject;

import eu.branevex.peakfinder.model.PictureSettings;
import eu.branevex.peakfinder.model.UserOptions;
import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;

public class SearchRequest extends BaseRequest<JSONObject> {

    public SearchRequest(Context context, String query, int peaksLimit, int usersLimit, double[] latLng, PictureSettings peakOptions, UserOptions userOptions, Callback<JSONObject> callback) {

        super(context, Action.GLOBAL_SEARCH, null, callback);

        Params params = new Params();
        params.put("text", query);
        params.putInt("limit_peaks", peaksLimit);
        params.putInt("limit_users", usersLimit);
        // The position is sent only when the array has at least two entries, read as latitude then
        // longitude. For example, {46.5, 7.9} gives lat 46.5 and lon 7.9, and any extra entries
        // are ignored.
        if (latLng != null && latLng.length >= 2) {
            params.putDouble("lat", latLng[0]);
            params.putDouble("lon", latLng[1]);
        }
        // A null option object leaves its key out of the request.
        if (peakOptions != null) {
            params.putJsonObject("peak_options", peakOptions.toJson());
        }
        if (userOptions != null) {
            params.putJsonObject("user_options", userOptions.toJson());
        }

        initParams(context, params);
    }
}
