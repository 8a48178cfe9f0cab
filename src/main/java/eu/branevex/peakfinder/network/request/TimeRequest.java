/*
 * Sends the MANAGER_USER_RESET_SUMMIT_MEMBERSHIP action with no parameters and delivers the reply
 * as a Calendar.
 */
package eu.branevex.peakfinder.network.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.request.BaseRequest;

import java.util.Calendar;

public class TimeRequest extends BaseRequest<Calendar> {

    public TimeRequest(Context context, Callback<Calendar> callback) {
        super(context, Action.MANAGER_USER_RESET_SUMMIT_MEMBERSHIP, null, callback);
        // The empty Params still goes through initParams, as in the other parameterless requests
        // here.
        initParams(context, new Params());
    }
}
