/*
 * Assembles a paged leaderboard query and leaves the reply as a raw JSONObject. It sends year and
 * verified-only filters, a country, a sort mode, a limit and an offset, plus optional user and
 * peak option objects.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import eu.branevex.peakfinder.LeaderboardActivity;
import eu.branevex.peakfinder.model.PictureSettings;
import eu.branevex.peakfinder.model.UserOptions;
import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;

import org.json.JSONObject;

public class LeaderboardRequest extends BaseRequest<JSONObject> {

    public LeaderboardRequest(Context context, boolean thisYear, String country, LeaderboardActivity.SortMode sortMode, boolean verifiedOnly, int limit, int offset, UserOptions userOptions, PictureSettings peakOptions, Callback<JSONObject> callback) {

        super(context, Action.LEADERBOARD_GET, null, callback);

        Params params = new Params();
        params.putBoolean("this_year", thisYear);
        params.put("country", country);
        // Only the sort mode's label is sent. getLabel is called on sortMode, so it must be
        // non-null.
        params.put("mode", sortMode.getLabel());
        params.putBoolean("verified_only", verifiedOnly);
        params.putInt("limit", limit);
        params.putInt("offset", offset);
        // Both option objects are optional. A null one leaves its key out instead of sending an
        // empty object.
        if (userOptions != null) {
            params.putJsonObject("user_options", userOptions.toJson());
        }
        if (peakOptions != null) {
            params.putJsonObject("peak_options", peakOptions.toJson());
        }

        initParams(context, params);
    }
}
