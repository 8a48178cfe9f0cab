/*
 * Sends the MANAGER_USER_UPDATE_ADMIN_SCOPES action for one user and expects a JSONArray back. The
 * scopes are carried as a JSON array of their string forms.
 */
package eu.branevex.peakfinder.network.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.model.DotPath;
import eu.branevex.peakfinder.request.BaseRequest;

import java.util.ArrayList;

import org.json.JSONArray;

public class AdminScopesRequest extends BaseRequest<JSONArray> {

    public AdminScopesRequest(Context context, int userId, ArrayList<DotPath> scopes, Callback<JSONArray> callback) {
        super(context, Action.MANAGER_USER_UPDATE_ADMIN_SCOPES, null, callback);

        Params params = new Params();
        // Each DotPath is added by its toString form, in list order. An empty list gives the text
        // [], and a null list throws in the loop.
        JSONArray scopesArray = new JSONArray();
        for (DotPath s : scopes) {
            scopesArray.put(s.toString());
        }
        params.put("user_id", String.valueOf(userId));
        params.put("admin_scopes", scopesArray.toString());
        initParams(context, params);
    }
}
