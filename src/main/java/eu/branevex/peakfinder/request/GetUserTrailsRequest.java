/*
 * Builds a paged USERS_TRAILS_GET request that returns a UserTrail array; the two ints go into
 * Params before the optional snapshot options, then everything goes to initParams.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import eu.branevex.peakfinder.model.SnapshotOptions;
import eu.branevex.peakfinder.model.UserTrail;
import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;

public class GetUserTrailsRequest extends BaseRequest<UserTrail[]> {

    /**
     * The page argument is sent as-is under "offset" and count under "limit". snapshotOptions is
     * optional.
     */
    public GetUserTrailsRequest(Context context, int page, int count, SnapshotOptions snapshotOptions, Callback<UserTrail[]> callback) {

        super(context, Action.USERS_TRAILS_GET, null, callback);

        Params params = new Params();
        // No conversion from page number to item offset happens here: page 2 with count 20 puts
        // offset 2, not 40.
        params.putInt("offset", page);
        params.putInt("limit", count);
        if (snapshotOptions != null) {
            params.putJsonObject("options", snapshotOptions.toJson());
        }

        initParams(context, params);
    }
}
