/*
 * Sends a mountain range built from the item's own request map, with optional return options, and
 * delivers the stored MountainRange to the callback.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import app.model.FilterException;
import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.model.MountainRange;
import eu.branevex.peakfinder.model.RangeStore;

public class AddMountainRangeRequest extends BaseRequest<MountainRange> {

    public AddMountainRangeRequest(Context context, MountainRange item, RangeStore options, Callback<MountainRange> callback) throws FilterException {
        super(context, Action.MOUNTAIN_RANGE_ADD, null, callback);
        // toRequestMap may throw FilterException, which leaves the constructor before any
        // parameters are set.
        Params params = new Params(item.toRequestMap(context));
        if (options != null)
            params.putJsonObject("return_options", options.toJson());
        initParams(context, params);
    }
}
