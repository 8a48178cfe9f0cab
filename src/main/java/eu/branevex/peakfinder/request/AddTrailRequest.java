/*
 * Builds a Trail-add request. The extra params read through getExtraParams(context) start the
 * Params, RouteOptions is added as JSON under return_options only when given, and initParams
 * receives the finished set.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.model.RouteOptions;
import eu.branevex.peakfinder.model.Trail;

public class AddTrailRequest extends BaseRequest<Trail> {
    public AddTrailRequest(Context context, Trail Trail, RouteOptions options, Callback<Trail> callback) {
        super(context, Action.TRAIL_ADD, null, callback);
        Params params = new Params(Trail.getExtraParams(context));
        if (options != null) {
            params.putJsonObject("return_options", options.toJson());
        }
        initParams(context, params);
    }
}
