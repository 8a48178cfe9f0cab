/*
 * Adds a like to a record by id and delivers the server's Boolean result.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;

public class LikeRecordRequest extends BaseRequest<Boolean> {

    public LikeRecordRequest(Context context, int recordId, Callback<Boolean> callback) {
        super(context, Action.RECORD_ADD_LIKE, null, callback);
        Params params = new Params();
        // The id is put as its decimal string, so 42 becomes "42".
        params.put("record_id", String.valueOf(recordId));
        initParams(context, params);
    }
}
