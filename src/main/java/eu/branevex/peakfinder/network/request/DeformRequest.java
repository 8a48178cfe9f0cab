/*
 * Sends the MANAGER_DEFORM_MY_EMAILS action with a single deform flag and expects an array of
 * strings in return.
 */
package eu.branevex.peakfinder.network.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.request.BaseRequest;

public class DeformRequest extends BaseRequest<String[]> {

    public DeformRequest(Context context, boolean deform, Callback<String[]> callback) {
        super(context, Action.MANAGER_DEFORM_MY_EMAILS, null, callback);

        Params params = new Params();
        // The flag is added with putBoolean rather than as a "1" or "0" string, so its encoding is
        // whatever Params uses for booleans.
        params.putBoolean("deform", deform);

        initParams(context, params);
    }
}
