/*
 * Builds a USER_SEND_FRIEND_REQUEST request with the target user_id as an int. It matches
 * CancelFriendRequestRequest in parameters and callback type and differs only in the action.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;

public class SendFriendRequestRequest extends BaseRequest<Integer> {
    public SendFriendRequestRequest(Context context, int user_id, Callback<Integer> callback) {
        super(context, Action.USER_SEND_FRIEND_REQUEST, null, callback);
        Params params = new Params();
        params.putInt("user_id", user_id);
        initParams(context, params);
    }
}
