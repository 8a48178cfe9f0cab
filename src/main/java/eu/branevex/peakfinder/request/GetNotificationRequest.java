/*
 * Passes a map of string parameters built by the caller straight to initParams, adds no keys here,
 * and delivers the reply as a raw JSONObject.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

import eu.branevex.peakfinder.api.Action;

public class GetNotificationRequest extends BaseRequest<JSONObject> {

    public GetNotificationRequest(Context context, Map<String, String> params, Callback<JSONObject> callback) {

        super(context, Action.NOTIFICATION_GET, null, callback);

        initParams(context, params);
    }
}
