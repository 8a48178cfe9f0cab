/*
 * Builds a RECORDS_GET request returning a PeakList. The PeakSearch filter and the PeakStats
 * options are each optional and are serialised to JSON objects under "filter" and "options".
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.model.PeakList;
import eu.branevex.peakfinder.model.PeakSearch;
import eu.branevex.peakfinder.model.PeakStats;

public class GetRecordsRequest extends BaseRequest<PeakList> {
    public GetRecordsRequest(Context context, PeakSearch filter, PeakStats options, Callback<PeakList> callback) {
        super(context, Action.RECORDS_GET, null, callback);
        Params params = new Params();
        // With both arguments null, the request carries no parameters of its own.
        if (filter != null) params.putJsonObject("filter", filter.toJson());
        if (options != null) params.putJsonObject("options", options.toJson());
        initParams(context, params);
    }
}
