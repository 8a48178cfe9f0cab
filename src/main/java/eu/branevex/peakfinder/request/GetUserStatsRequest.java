/*
 * Builds a USER_GET_STATS request for a user's PeakStatistics, with the user id as its single
 * parameter.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import eu.branevex.peakfinder.model.PeakStatistics;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;

public class GetUserStatsRequest extends BaseRequest<PeakStatistics> {
    public GetUserStatsRequest(Context context, int user_id, Callback<PeakStatistics> callback) {
        super(context, Action.USER_GET_STATS, null, callback);
        Params params = new Params();
        // The id is sent as text through String.valueOf rather than through putInt, so 42 becomes
        // "42".
        params.put("user_id", String.valueOf(user_id));
        initParams(context, params);
    }
}
