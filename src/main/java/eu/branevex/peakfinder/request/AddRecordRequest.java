/*
 * Builds the request that adds a Record through Action.RECORD_ADD. The record's upload map seeds
 * the Params, an optional PeakStats is attached as JSON, and the finished Params go to initParams
 * after the base constructor has run.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import app.model.FilterException;
import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.model.PeakStats;
import eu.branevex.peakfinder.model.Record;

public class AddRecordRequest extends BaseRequest<Record> {
    public AddRecordRequest(Context context, Record record, PeakStats options, Callback<Record> callback) throws FilterException {
        super(context, Action.RECORD_ADD, null, callback);
        // record must be non-null. If toUploadMap throws FilterException, initParams is never
        // reached.
        Params params = new Params(record.toUploadMap(context));
        // With null options the return_options key is simply left out of the parameters.
        if (options != null) {
            params.putJsonObject("return_options", options.toJson());
        }
        initParams(context, params);
    }
}
