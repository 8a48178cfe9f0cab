/*
 * Builds the parameters for adding a comment to a record and passes them to BaseRequest, which
 * sends them and delivers the saved RecordComment to the callback.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.model.LoadCache;
import eu.branevex.peakfinder.model.RecordComment;

/**
 * Operazioni su testi
 */
public class AddCommentRequest extends BaseRequest<RecordComment> {

    public AddCommentRequest(Context context, RecordComment comment, LoadCache opts, Callback<RecordComment> callback) {
        super(context, Action.RECORD_ADD_COMMENT, null, callback);
        Params params = new Params();
        // An id of 0 or less leaves the key out, so only a positive id reaches the server.
        if (comment.id > 0)
            params.putLong("id", comment.id);
        params.putInt("record_id", comment.recordId);
        params.put("text", comment.text);
        if (opts != null)
            params.putJsonObject("return_options", opts.toJson());
        initParams(context, params);
    }
}
