/*
 * Sends the MANAGER_USER_GET action for the user with the given id, adding options when present.
 * The reply is delivered as a raw JSONObject.
 */
package eu.branevex.peakfinder.network.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.model.UserOptions;
import eu.branevex.peakfinder.request.BaseRequest;

import org.json.JSONObject;

public class ManagerGetUserRequest extends BaseRequest<JSONObject> {

    public ManagerGetUserRequest(Context context,
                           int id,
                           UserOptions userOptions,
                           Callback<JSONObject> callback) {
        super(context, Action.MANAGER_USER_GET, null, callback);

        Params params = new Params();
        params.putInt("id", id);
        if (userOptions != null) {
            // Passed as a JSON object through putJsonObject, not as a string. When userOptions is
            // null, the key is omitted.
            params.putJsonObject("options", userOptions.toJson());
        }

        initParams(context, params);
    }
}
