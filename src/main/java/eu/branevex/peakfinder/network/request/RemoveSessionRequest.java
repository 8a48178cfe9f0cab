/*
 * Sends the MANAGER_USER_REMOVE_SESSION action for one session of one user and delivers the reply
 * as a String.
 */
package eu.branevex.peakfinder.network.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.request.BaseRequest;

public class RemoveSessionRequest extends BaseRequest<String> {

    public RemoveSessionRequest(Context context, final int userId, final String sessionId, final Callback<String> callback) {
        super(context, Action.MANAGER_USER_REMOVE_SESSION, null, callback);

        Params params = new Params();
        // Both keys are needed to name the session: the user id is added as an int, and the
        // session id as a string.
        params.putInt("user_id", userId);
        params.put("session_id", sessionId);

        initParams(context, params);
    }
}
