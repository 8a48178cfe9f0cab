/*
 * Loads one record by id, with its related data shaped by PeakStats options, and delivers a
 * Record.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.model.PeakStats;
import eu.branevex.peakfinder.model.PictureSettings;
import eu.branevex.peakfinder.model.Record;
import eu.branevex.peakfinder.model.UserOptions;

public class GetRecordRequest extends BaseRequest<Record> {

    public GetRecordRequest(Context context, int itemId, PeakStats options, Callback<Record> callback) {
        super(context, Action.RECORD_GET, null, callback);
        // With no options, a default set is built: track included, three likes, three comments and
        // one picture of the given area, plus user and peak option objects. Options passed in by
        // the caller are sent as they are.
        if (options == null) {
            options = new PeakStats();
            options.withTrack = true;
            options.likesCount = 3;
            options.commentsCount = 3;
            options.picturesCount = 1;
            options.picturesArea = 62500;
            options.userOptions = new UserOptions(10000);
            options.peakOptions = new PictureSettings(true);
        }
        Params params = new Params();
        params.putInt("id", itemId);
        params.putJsonObject("options", options.toJson());
        initParams(context, params);
    }

}
