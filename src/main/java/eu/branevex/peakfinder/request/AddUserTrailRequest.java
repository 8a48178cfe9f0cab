/*
 * Builds the request that uploads a UserTrail through Action.USERS_TRAIL_ADD. Its upload map seeds
 * the Params, and any SnapshotOptions go as JSON under return_options.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import app.model.FilterException;
import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.model.SnapshotOptions;
import eu.branevex.peakfinder.model.UserTrail;

public class AddUserTrailRequest extends BaseRequest<UserTrail> {
    public AddUserTrailRequest(Context context, UserTrail Trail, SnapshotOptions options, Callback<UserTrail> callback) throws FilterException {
        super(context, Action.USERS_TRAIL_ADD, null, callback);
        // toUploadMap may throw FilterException, which leaves the constructor before initParams is
        // called.
        Params params = new Params(Trail.toUploadMap(context));
        if (options != null) {
            params.putJsonObject("return_options", options.toJson());
        }
        initParams(context, params);
    }
}
