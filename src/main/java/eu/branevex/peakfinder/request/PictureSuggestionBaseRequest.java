/*
 * Serves as the shared base for the picture-suggestion requests and sends the peak as a PEAK_ADD
 * request. The Params are seeded from Peak.validate, and any PictureSettings go under
 * return_options; subclasses append their keys afterwards.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import app.model.FilterException;
import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.model.Peak;
import eu.branevex.peakfinder.model.PictureSettings;

public class PictureSuggestionBaseRequest extends BaseRequest<Peak> {
    public PictureSuggestionBaseRequest(Context context, Peak Peak, PictureSettings settings, Callback<Peak> callback) throws FilterException {
        super(context, Action.PEAK_ADD, null, callback);
        // validate may throw FilterException, which ends construction before initParams is called.
        Params params = new Params(Peak.validate(context));
        if (settings != null) {
            params.putJsonObject("return_options", settings.toJson());
        }
        initParams(context, params);
    }
}
