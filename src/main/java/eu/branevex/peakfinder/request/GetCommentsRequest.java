/*
 * Requests a page of a record's comments positioned around a reference comment and delivers it as
 * a PointList. Direction, offset and limit are passed through unchanged. Load options and a list
 * of user ids to exclude are added only when they are given.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import java.util.ArrayList;

import app.location.IntListJson;
import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.model.LoadCache;
import eu.branevex.peakfinder.model.PointList;

/**
 * Ottieni i commenti di un'escursione, con filtraggio
 */
public class GetCommentsRequest extends BaseRequest<PointList> {

    public GetCommentsRequest(Context context, int recordId, long refCommId, boolean incRefComm, int direction, int offset, int limit, LoadCache opts, ArrayList<Integer> excludedUsers, Callback<PointList> callback) {
        super(context, Action.RECORD_COMMENTS_GET, null, callback);
        Params params = new Params();
        params.putInt("record_id", recordId);
        params.putLong("reference_comment_id", refCommId);
        params.putBoolean("include_reference_comment", incRefComm);
        params.putInt("direction", direction);
        params.putInt("offset", offset);
        params.putInt("limit", limit);
        if (opts != null)
            params.putJsonObject("options", opts.toJson());
        if (excludedUsers != null)
            params.put("exclude_user_ids", IntListJson.toJsonArray(excludedUsers).toString());
        initParams(context, params);
    }

}
