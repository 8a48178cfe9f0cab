/*
 * Builds a USER_CHANGE_PASSWORD request carrying the current password and the new one under
 * separate keys. The Void type parameter gives the callback no result object.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;

public class ChangePasswordRequest extends BaseRequest<Void> {
    public ChangePasswordRequest(Context context, String password, String new_password, Callback<Void> callback) {
        super(context, Action.USER_CHANGE_PASSWORD, null, callback);
        Params params = new Params();
        params.put("password", password);
        params.put("new_password", new_password);
        initParams(context, params);
    }
}
