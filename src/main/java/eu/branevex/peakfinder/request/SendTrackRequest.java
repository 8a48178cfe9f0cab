/*
 * Sends a track serialized as a JSON array and delivers the server's answer as a raw JSONArray for
 * the caller to read.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import org.json.JSONArray;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.model.Track2;

public class SendTrackRequest extends BaseRequest<JSONArray> {

    public SendTrackRequest(Context context, Track2 track, Callback<JSONArray> callback) {
        super(context, Action.PEAKS_GET_SUMMITED_ALONG_A_TRACK, null, callback);
        Params params = new Params();
        // track must be non-null, since toJson is called on it before anything is sent.
        params.putJsonArray("track", track.toJson());
        initParams(context, params);
    }
}
