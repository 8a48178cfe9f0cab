/*
 * Builds a PEAK_UNAPPROVE request that identifies one peak by its int id. The callback is typed to
 * receive an Integer.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;

public class UnapprovePeakRequest extends BaseRequest<Integer> {
    public UnapprovePeakRequest(Context context, int id, Callback<Integer> callback) {
        super(context, Action.PEAK_UNAPPROVE, null, callback);
        Params params = new Params();
        params.putInt("id", id);
        initParams(context, params);
    }
}
