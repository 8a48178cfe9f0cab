/*
 * Builds a request under Action.USER_GET_SUMMIT that has no parameters of its own; the callback is
 * typed to receive a Calendar.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import java.util.Calendar;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;

public class ServerTimeRequest extends BaseRequest<Calendar> {
    public ServerTimeRequest(Context context, Callback<Calendar> callback) {
        super(context, Action.USER_GET_SUMMIT, null, callback);
        Params params = new Params();
        initParams(context, params);
    }
}
