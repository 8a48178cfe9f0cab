/*
 * Requests one peak by its integer id, optionally with picture settings serialized as JSON, and
 * delivers a Peak to the callback.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.model.Peak;
import eu.branevex.peakfinder.model.PictureSettings;

public class GetPeakRequest extends BaseRequest<Peak> {

    public GetPeakRequest(Context context, int itemId, PictureSettings options, Callback<Peak> callback) {
        super(context, Action.PEAK_GET, null, callback);
        Params params = new Params();
        params.putInt("id", itemId);
        // With null options, the options key is left out entirely rather than sent as an empty
        // object.
        if (options !=null)
            params.putJsonObject("options", options.toJson());
        initParams(context, params);
    }
}
