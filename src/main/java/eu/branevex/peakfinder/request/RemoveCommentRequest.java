/*
 * Builds a RECORD_REMOVE_COMMENT request carrying one long id, with a Long-typed callback; super
 * runs first, then Params is built, then initParams.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;

public class RemoveCommentRequest extends BaseRequest<Long> {

    /**
     * Sends peakId under "id". The callback receives a Long.
     */
    public RemoveCommentRequest(Context context, long peakId, Callback<Long> callback) {

        super(context, Action.RECORD_REMOVE_COMMENT, null, callback);

        Params params = new Params();
        params.putLong("id", peakId);

        initParams(context, params);
    }
}
