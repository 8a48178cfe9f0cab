/*
 * Builds a PEAK_CHECK request from a peak name and a coordinate pair, with lat and lon sent
 * through putDouble. The callback is typed to receive a RouteLists result.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.model.RouteLists;

public class CheckPeakRequest extends BaseRequest<RouteLists> {
    public CheckPeakRequest(Context context, String name, double lat, double lon, Callback<RouteLists> callback) {
        super(context, Action.PEAK_CHECK, null, callback);
        Params params = new Params();
        params.put("name", name);
        params.putDouble("lat", lat);
        params.putDouble("lon", lon);
        initParams(context, params);
    }
}
