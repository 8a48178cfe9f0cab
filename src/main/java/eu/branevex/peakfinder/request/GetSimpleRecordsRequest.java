/*
 * Builds a RECORDS_GET_SIMPLE request that returns a Record array, with the PeakSearch filter as
 * its only parameter.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.model.PeakSearch;
import eu.branevex.peakfinder.model.Record;

public class GetSimpleRecordsRequest extends BaseRequest<Record[]> {
    public GetSimpleRecordsRequest(Context context, PeakSearch filter, Callback<Record[]> callback) {
        super(context, Action.RECORDS_GET_SIMPLE, null, callback);
        Params params = new Params();
        // Unlike GetRecordsRequest, filter is required here. A null filter throws
        // NullPointerException before initParams.
        params.putJsonObject("filter", filter.toJson());
        // initParams runs only after the "filter" key has been put, because a missing filter stops
        // the constructor earlier.
        initParams(context, params);
    }
}
