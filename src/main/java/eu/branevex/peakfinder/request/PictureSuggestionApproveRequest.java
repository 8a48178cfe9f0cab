/*
 * Extends the picture-suggestion base request with the picture's user id, the remove flag and
 * approve set to true. These are added through putParam after the base constructor has already
 * called initParams.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import app.model.FilterException;
import eu.branevex.peakfinder.model.Peak;
import eu.branevex.peakfinder.model.PictureSettings;

public class PictureSuggestionApproveRequest extends PictureSuggestionBaseRequest {
    public PictureSuggestionApproveRequest(Context context, Peak Peak, int pictureUserId, boolean removePictureSuggestions, PictureSettings settings, Callback<Peak> callback) throws FilterException {
        super(context, Peak, settings, callback);
        putParam("picture_user_id", pictureUserId);
        putParam("remove_picture_suggestions", removePictureSuggestions);
        putParam("approve", true);
    }
}
