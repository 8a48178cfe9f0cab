/*
 * Asks the pathfinder for a route between two coordinates given as strings, with a travel mode and
 * two boolean switches, and returns a RouteResult.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import eu.branevex.peakfinder.model.PathFinder;
import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;

public class RouteRequest extends BaseRequest<PathFinder.RouteResult> {

    public RouteRequest(Context context, String coord1, String coord2, PathFinder.Mode mode, boolean calculateIntersections, boolean getDetails, Callback<PathFinder.RouteResult> callback) {

        super(context, Action.PATHFINDER_FIND_PATH, null, callback);

        Params params = new Params();
        params.put("from", coord1);
        params.put("to", coord2);
        // The mode is sent as its integer weight field, not as its name or ordinal, so changing a
        // mode's weight changes what the request carries.
        params.putInt("mode", mode.weight);
        params.putBoolean("calculate_intersections", calculateIntersections);
        params.putBoolean("get_details", getDetails);

        initParams(context, params);
    }
}
