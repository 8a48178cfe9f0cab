/*
 * Removes a peak by id, with an optional reason and optional picture settings, and delivers the
 * Peak.RemoveResult.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.model.Peak;
import eu.branevex.peakfinder.model.PictureSettings;

public class RemovePeakRequest extends BaseRequest<Peak.RemoveResult> {

    public RemovePeakRequest(Context context, int itemId, String removeReason, PictureSettings options, Callback<Peak.RemoveResult> callback) {
        super(context, Action.PEAK_REMOVE, null, callback);
        Params params = new Params();
        params.putInt("id", itemId);
        // A null reason or null options leave the key out entirely rather than sending an empty
        // value.
        if (removeReason !=null)
            params.put("remove_reason", removeReason);
        if (options !=null)
            params.putJsonObject("options", options.toJson());
        initParams(context, params);
    }
}
