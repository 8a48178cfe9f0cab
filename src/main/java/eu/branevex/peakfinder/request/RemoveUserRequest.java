/*
 * Builds an account deletion request keyed by user id and delivers a UserRemovalReport to the
 * callback. It can add an optional reason and up to four option objects as nested JSON.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import eu.branevex.peakfinder.model.PeakStats;
import eu.branevex.peakfinder.model.UserProfile;
import eu.branevex.peakfinder.model.SnapshotOptions;
import eu.branevex.peakfinder.model.UserOptions;
import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;

public class RemoveUserRequest extends BaseRequest<UserProfile.UserRemovalReport> {

    /**
     * Delegates with every optional argument set to null, so the request carries user_id alone.
     */
    public RemoveUserRequest(Context context, int userId, Callback<UserProfile.UserRemovalReport> callback) {
        this(context, userId, null, null, null, null, null, callback);
    }

    public RemoveUserRequest(Context context, int userId, String removeReason, UserOptions removalUserOptions, PeakStats removalPeakStatsRecords, SnapshotOptions removalUserTrailsOptions, UserOptions removalFriendUserOptions, Callback<UserProfile.UserRemovalReport> callback) {
        super(context, Action.USER_DELETE_ACCOUNT, null, callback);

        Params params = new Params();
        params.putInt("user_id", userId);
        // Each optional value is checked on its own, and a null one omits its key. Any subset of
        // the five can therefore be sent.
        if (removeReason != null) {
            params.put("remove_reason", removeReason);
        }
        if (removalUserOptions != null) {
            params.putJsonObject("options", removalUserOptions.toJson());
        }
        if (removalPeakStatsRecords != null) {
            params.putJsonObject("record_options", removalPeakStatsRecords.toJson());
        }
        if (removalUserTrailsOptions != null) {
            // Trail options are a SnapshotOptions and go under users_trail_options. User and
            // friend options share the UserOptions type but use separate keys.
            params.putJsonObject("users_trail_options", removalUserTrailsOptions.toJson());
        }
        if (removalFriendUserOptions != null) {
            params.putJsonObject("friend_options", removalFriendUserOptions.toJson());
        }

        initParams(context, params);
    }
}
