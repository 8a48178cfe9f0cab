/*
 * Builds a MOUNTAIN_RANGE_GET_ALL request typed to a MountainRange array; its single optional
 * input is a RangeStore turned into JSON.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import eu.branevex.peakfinder.model.MountainRange;
import eu.branevex.peakfinder.model.RangeStore;
import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;

public class GetMountainRangesRequest extends BaseRequest<MountainRange[]> {

    /**
     * When snapshotOptions is null, the request is sent with an empty parameter set.
     */
    public GetMountainRangesRequest(Context context, RangeStore snapshotOptions, Callback<MountainRange[]> callback) {

        super(context, Action.MOUNTAIN_RANGE_GET_ALL, null, callback);

        Params params = new Params();
        if (snapshotOptions != null) {
            // The RangeStore goes in as a JSON object under "options", not as JSON text.
            params.putJsonObject("options", snapshotOptions.toJson());
        }

        initParams(context, params);
    }
}
