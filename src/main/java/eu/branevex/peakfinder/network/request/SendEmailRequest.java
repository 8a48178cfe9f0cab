/*
 * Sends the MANAGER_SEND_EMAIL action to one user with a title and a body, and delivers the reply
 * as a String.
 */
package eu.branevex.peakfinder.network.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.request.BaseRequest;

public class SendEmailRequest extends BaseRequest<String> {

    public SendEmailRequest(Context context, int userId, String title, String text, Callback<String> callback) {
        super(context, Action.MANAGER_SEND_EMAIL, null, callback);

        Params params = new Params();
        params.putInt("user_id", userId);
        // title and text are passed through as given, with no null or empty checks.
        params.put("title", title);
        params.put("text", text);

        initParams(context, params);
    }
}
