/*
 * Builds a USERS_GET_BY_IDS request for a page of UserProfile objects matching a list of user ids.
 * Offset and limit control paging, and optional UserOptions go under "options".
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.model.UserProfile;
import eu.branevex.peakfinder.model.UserOptions;

public class MultiIdListRequest extends BaseRequest<UserProfile[]> {
    public MultiIdListRequest(Context context, ArrayList<Integer> ids, int offset, int limit, UserOptions options, Callback<UserProfile[]> callback) {
        super(context, Action.USERS_GET_BY_IDS, null, callback);
        Params params = new Params();
        JSONArray list = new JSONArray();
        for (Integer id : ids) {
            list.put(id.intValue());
        }
        // The array is sent as JSON text through toString, so ids 3 and 7 become "[3,7]" and an
        // empty list gives "[]".
        params.put("ids", list.toString());
        params.putInt("offset", offset);
        params.putInt("limit", limit);
        if (options != null) {
            params.putJsonObject("options", options.toJson());
        }
        initParams(context, params);
    }
}
