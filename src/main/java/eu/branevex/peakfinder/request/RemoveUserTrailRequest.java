/*
 * Builds a USERS_TRAIL_REMOVE request whose callback receives a UserTrail.UserTrailWithRemoval;
 * the trail id always goes into Params, the snapshot options only when non-null.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.model.SnapshotOptions;
import eu.branevex.peakfinder.model.UserTrail;

public class RemoveUserTrailRequest extends BaseRequest<UserTrail.UserTrailWithRemoval> {

    public RemoveUserTrailRequest(Context context, int trailId, SnapshotOptions opts, Callback<UserTrail.UserTrailWithRemoval> callback) {
        super(context, Action.USERS_TRAIL_REMOVE, null, callback);
        Params params = new Params();
        // The id is an int here, while GetUserTrailRequest takes a long, so a long trail id must
        // fit the int range before it can be passed.
        params.putInt("id", trailId);
        // Options go under "return_options"; the key is omitted when opts is null.
        if (opts != null)
            params.putJsonObject("return_options", opts.toJson());
        initParams(context, params);
    }

}
