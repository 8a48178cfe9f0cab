/*
 * Builds a RECORDS_GET_PICTURES request that pages through pictures for one user and one peak
 * using offset and limit. The size is sent as "picture_area", and the callback receives the
 * JSONArray result.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;

import org.json.JSONArray;

public class UserPeakPicturesRequest extends BaseRequest<JSONArray> {
    public UserPeakPicturesRequest(Context context, int user_id, int peak_id, int offset, int limit, int size, Callback<JSONArray> callback) {
        super(context, Action.RECORDS_GET_PICTURES, null, callback);
        Params params = new Params();
        params.putInt("user_id", user_id);
        params.putInt("peak_id", peak_id);
        params.putInt("offset", offset);
        params.putInt("limit", limit);
        params.putInt("picture_area", size);
        initParams(context, params);
    }
}
