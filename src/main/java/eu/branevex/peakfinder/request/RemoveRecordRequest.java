/*
 * Removes a record by id, optionally with a reason and return options, and delivers a
 * Record.PlanRecord.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.model.PeakStats;
import eu.branevex.peakfinder.model.Record;

public class RemoveRecordRequest extends BaseRequest<Record.PlanRecord> {


    /**
     * Passes a null reason to the full constructor, so no remove_reason key is sent.
     */
    public RemoveRecordRequest(Context context, int peakId, PeakStats options, Callback<Record.PlanRecord> callback) {
        this(context, peakId, null, options, callback);
    }

    public RemoveRecordRequest(Context context, int peakId, String removeReason, PeakStats options, Callback<Record.PlanRecord> callback) {
        super(context, Action.RECORD_REMOVE, null, callback);
        Params params = new Params();
        // The peakId argument is sent under "id" for the record removal action.
        params.putInt("id", peakId);
        if (removeReason != null)
            params.put("remove_reason", removeReason);
        if (options != null)
            params.putJsonObject("return_options", options.toJson());
        initParams(context, params);
    }
}
