/*
 * Builds the map-region query from the four edges of the bounds, the RequestParams filter as
 * nested JSON, the view size when a view is given, and the screen density and zoom. All of it goes
 * to initParams, and the callback gets SearchResults.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;
import android.view.View;

import eu.branevex.peakfinder.model.RequestParams;
import eu.branevex.peakfinder.model.SearchResults;
import app.model.GeoBounds;
import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;

public class GetMapObjectsRequest extends BaseRequest<SearchResults> {

    public GetMapObjectsRequest(Context context, GeoBounds bounds, RequestParams params, View mapView, float mapZoom, Callback<SearchResults> callback) {

        super(context, Action.MAP_GET_OBJECTS_IN_REGION, null, callback);

        Params requestParams = new Params();
        // Bounds go out as decimal strings through String.valueOf, while GetPeaksInAreaRequest
        // sends its bounds with putDouble.
        requestParams.put("lat_min", String.valueOf(bounds.getMinLat()));
        requestParams.put("lat_max", String.valueOf(bounds.getMaxLat()));
        requestParams.put("lon_min", String.valueOf(bounds.getMinLng()));
        requestParams.put("lon_max", String.valueOf(bounds.getMaxLng()));
        requestParams.putJsonObject("objects", params.toJson());
        // A null mapView leaves out both size keys. A view that has not been laid out yet reports
        // 0 for each.
        if (mapView != null) {
            requestParams.put("map_view_width", String.valueOf(mapView.getWidth()));
            requestParams.put("map_view_height", String.valueOf(mapView.getHeight()));
        }
        requestParams.put("display_density", String.valueOf(context.getResources().getDisplayMetrics().density));
        requestParams.putFloat("zoom", mapZoom);

        initParams(context, requestParams);
    }
}
