/*
 * Builds a request with one int parameter and an Integer-typed callback, in the same order as the
 * other requests here: super, Params, initParams.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;

public class RemoveFriendRequest extends BaseRequest<Integer> {

    public RemoveFriendRequest(Context context, int toUserId, Callback<Integer> callback) {
        // Sends Action.USER_REMOVE_FRIEND with the target id under "user_id".
        super(context, Action.USER_REMOVE_FRIEND, null, callback);
        Params params = new Params();
        params.putInt("user_id", toUserId);
        initParams(context, params);
    }
}
