/*
 * Builds a PEAKS_SEARCH request for a page of Peak objects matching a text query. The search can
 * optionally be placed near a location and narrowed by a list of ids, with offset, limit and
 * optional PictureSettings.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.model.Peak;
import eu.branevex.peakfinder.model.PictureSettings;

public class PeakSearchRequest extends BaseRequest<Peak[]> {
    public PeakSearchRequest(Context context, String text, double[] location, ArrayList<Integer> includeIds, boolean exclude, int offset, int limit, PictureSettings options, Callback<Peak[]> callback) {
        super(context, Action.PEAKS_SEARCH, null, callback);
        Params params = new Params();
        // A null includeIds leaves include_ids out, while an empty list still sends an empty
        // array.
        if (includeIds != null) {
            JSONArray list = new JSONArray();
            for (Integer id : includeIds) {
                list.put(id.intValue());
            }
            params.putJsonArray("include_ids", list);
        }
        params.put("text", text);
        // Only the first two entries are read, as latitude then longitude; a null or shorter array
        // sends no position.
        if (location != null && location.length >= 2) {
            params.putDouble("lat", location[0]);
            params.putDouble("lon", location[1]);
        }
        params.putBoolean("exclude_search_result", exclude);
        params.putInt("offset", offset);
        params.putInt("limit", limit);
        if (options != null) {
            params.putJsonObject("options", options.toJson());
        }
        initParams(context, params);
    }
}
