/*
 * Sends the LOGS_GET_NAMES_WITH_DETAILS action with no parameters and delivers the reply as an
 * EntryLog array.
 */
package eu.branevex.peakfinder.network.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.model.EntryLog;
import eu.branevex.peakfinder.request.BaseRequest;

public class GetLogNamesRequest extends BaseRequest<EntryLog[]> {

    public GetLogNamesRequest(Context context, Callback<EntryLog[]> callback) {
        super(context, Action.LOGS_GET_NAMES_WITH_DETAILS, null, callback);
        // The empty Params still goes through initParams, the same step every request here takes
        // after its super call.
        initParams(context, new Params());
    }
}
