/*
 * Sends a JSON array under the crashes parameter with the app-crashes.add action, and expects the
 * reply's result as a String array.
 */
package app.remote;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class CrashesRequest extends ApiRequest<String[]> {


    public CrashesRequest(Context context, JSONArray crashes, ResponseCallback<String[]> callback) {
        // Null params skip initParams here; it runs below once the crashes map exists.
        super(context, RemoteAction.addCrashes, null, callback);
        Map<String, String> params = new HashMap<>();
        params.put("crashes", crashes.toString());
        initParams(context, params);
    }
}
