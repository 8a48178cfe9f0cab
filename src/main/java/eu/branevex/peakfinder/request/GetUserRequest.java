/*
 * Builds a USER_GET request for one UserProfile by int id. One constructor adds UserOptions as
 * JSON under "options" when they are non-null; the other sends the id alone.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.model.UserProfile;
import eu.branevex.peakfinder.model.UserOptions;

public class GetUserRequest extends BaseRequest<UserProfile> {
    public GetUserRequest(Context context, int id, UserOptions options, Callback<UserProfile> callback) {
        super(context, Action.USER_GET, null, callback);
        Params params = new Params();
        params.putInt("id", id);
        if (options != null) params.putJsonObject("options", options.toJson());
        initParams(context, params);
    }
    /**
     * Gives the same parameters as the first constructor called with null options: only the id.
     */
    public GetUserRequest(Context context, int id, Callback<UserProfile> callback) {
        super(context, Action.USER_GET, null, callback);
        Params params = new Params();
        params.putInt("id", id);
        initParams(context, params);
    }
}
