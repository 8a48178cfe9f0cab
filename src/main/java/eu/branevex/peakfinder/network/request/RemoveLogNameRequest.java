/*
 * Sends the LOGS_REMOVE_NAME action for one log name and delivers the reply as a JSONObject.
 */
package eu.branevex.peakfinder.network.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.request.BaseRequest;

import org.json.JSONObject;

public class RemoveLogNameRequest extends BaseRequest<JSONObject> {

    public RemoveLogNameRequest(Context context, String name, Callback<JSONObject> callback) {
        super(context, Action.LOGS_REMOVE_NAME, null, callback);

        Params params = new Params();
        // The name is the only parameter and is added without a null check.
        params.put("name", name);

        initParams(context, params);
    }
}
