/*
 * Fetches peaks for a list of ids in one call, sending the ids as a JSON array together with
 * optional picture settings, and delivers a Peak array.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import java.util.ArrayList;

import app.location.IntListJson;
import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.model.Peak;
import eu.branevex.peakfinder.model.PictureSettings;

public class GetItemsByIdsRequest extends BaseRequest<Peak[]> {

    public GetItemsByIdsRequest(Context context, ArrayList<Integer> itemIds, PictureSettings options, Callback<Peak[]> callback) {
        super(context, Action.PEAKS_GET_BY_IDS, null, callback);
        Params params = new Params();
        params.putJsonArray("ids", IntListJson.toJsonArray(itemIds));
        if (options !=null)
            params.putJsonObject("options", options.toJson());
        initParams(context, params);
    }
}
