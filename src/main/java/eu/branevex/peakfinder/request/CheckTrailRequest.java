/*
 * Builds a TRAIL_CHECK request whose only parameter is the GeoPath, turned by toJson into a JSON
 * array under "path". The callback receives an ItemList.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.model.GeoPath;
import eu.branevex.peakfinder.model.ItemList;

public class CheckTrailRequest extends BaseRequest<ItemList> {
    public CheckTrailRequest(Context context, GeoPath path, Callback<ItemList> callback) {
        super(context, Action.TRAIL_CHECK, null, callback);
        Params params = new Params();
        // path must be non-null, since toJson is called on it directly.
        params.putJsonArray("path", path.toJson());
        initParams(context, params);
    }
}
