/*
 * Builds an offline map query for peaks inside a bounding box, with the box sent as four doubles.
 * Both constructors share the action and the bounds keys. Only the first also sends a peak count
 * and a trail size cap; the second omits both keys.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import app.model.GeoBounds;
import eu.branevex.peakfinder.model.PeakTrip;
import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;

public class GetPeaksInAreaRequest extends BaseRequest<PeakTrip> {

    /**
     * peaksMax goes out as peaks_cnt and trailsSizeMax as trails_size_max. Neither is checked
     * here, so zero or negative values are sent as given.
     */
    public GetPeaksInAreaRequest(Context context, GeoBounds geoBounds, int peaksMax, int trailsSizeMax, Callback<PeakTrip> callback) {

        super(context, Action.MAP_GET_OFFLINE, null, callback);

        Params params = new Params();
        params.putDouble("lat_min", geoBounds.getMinLat());
        params.putDouble("lat_max", geoBounds.getMaxLat());
        params.putDouble("lon_min", geoBounds.getMinLng());
        params.putDouble("lon_max", geoBounds.getMaxLng());
        params.putInt("peaks_cnt", peaksMax);
        params.putInt("trails_size_max", trailsSizeMax);

        initParams(context, params);
    }

    public GetPeaksInAreaRequest(Context context, GeoBounds geoBounds, Callback<PeakTrip> callback) {

        super(context, Action.MAP_GET_OFFLINE, null, callback);

        Params params = new Params();
        params.putDouble("lat_min", geoBounds.getMinLat());
        params.putDouble("lat_max", geoBounds.getMaxLat());
        params.putDouble("lon_min", geoBounds.getMinLng());
        params.putDouble("lon_max", geoBounds.getMaxLng());

        initParams(context, params);
    }
}
