/*
 * Builds a USER_GET_SUMMARY request for one user's UserProfile.UserSummary, with the user id as
 * its only parameter. The Params are handed to initParams once the base constructor has run.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.model.UserProfile;

public class UserSummaryRequest extends BaseRequest<UserProfile.UserSummary> {
    public UserSummaryRequest(Context context, int user_id, Callback<UserProfile.UserSummary> callback) {
        super(context, Action.USER_GET_SUMMARY, null, callback);
        Params params = new Params();
        // Sent through putInt, whereas GetUserStatsRequest sends the same key as a string.
        params.putInt("user_id", user_id);
        initParams(context, params);
    }
}
