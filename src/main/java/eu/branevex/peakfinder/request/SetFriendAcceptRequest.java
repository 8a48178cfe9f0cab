/*
 * Answers a friend request from the given user, sending the accept flag as a boolean, and delivers
 * the resulting UserAcceptance.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.model.UserAcceptance;

public class SetFriendAcceptRequest extends BaseRequest<UserAcceptance> {

    public SetFriendAcceptRequest(Context context, int toUserId, boolean request, Callback<UserAcceptance> callback) {
        super(context, Action.USER_ACCEPT_FRIEND_REQUEST, null, callback);
        Params params = new Params();
        params.putInt("user_id", toUserId);
        // The value of the parameter named request is what is sent under "accept".
        params.putBoolean("accept", request);
        initParams(context, params);
    }
}
