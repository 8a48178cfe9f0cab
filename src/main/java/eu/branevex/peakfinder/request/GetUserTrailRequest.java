/*
 * Builds a USERS_TRAIL_GET request for one UserTrail: the id always goes into Params, snapshot
 * options only when given, and initParams receives the result.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import eu.branevex.peakfinder.model.SnapshotOptions;
import eu.branevex.peakfinder.model.UserTrail;
import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;

public class GetUserTrailRequest extends BaseRequest<UserTrail> {

    /**
     * Fetches one trail by id. Without snapshot options, no "options" key is sent.
     */
    public GetUserTrailRequest(Context context, long id, SnapshotOptions snapshotOptions, Callback<UserTrail> callback) {

        super(context, Action.USERS_TRAIL_GET, null, callback);

        Params params = new Params();
        // The id is put as a long, so ids beyond the int range reach Params unchanged, unlike the
        // int-typed id in RemoveUserTrailRequest.
        params.putLong("id", id);
        if (snapshotOptions != null) {
            params.putJsonObject("options", snapshotOptions.toJson());
        }

        initParams(context, params);
    }
}
