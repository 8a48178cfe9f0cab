/*
 * Builds a TRAIL_GET request for one Trail by its long id. RouteOptions are added as JSON under
 * "options" only when given.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.model.RouteOptions;
import eu.branevex.peakfinder.model.Trail;

public class GetTrailRequest extends BaseRequest<Trail> {
    public GetTrailRequest(Context context, long id, RouteOptions options, Callback<Trail> callback) {
        super(context, Action.TRAIL_GET, null, callback);
        Params params = new Params();
        params.putLong("id", id);
        // Unlike AddTrailRequest, the options go under "options" here, not "return_options".
        if (options != null) params.putJsonObject("options", options.toJson());
        initParams(context, params);
    }
}
