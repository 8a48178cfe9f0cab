/*
 * Uses the same base request as approval and adds picture_user_id and remove_picture_suggestions.
 * It differs from PictureSuggestionApproveRequest only in having no approve key.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import app.model.FilterException;
import eu.branevex.peakfinder.model.Peak;
import eu.branevex.peakfinder.model.PictureSettings;

public class PictureSuggestionRemoveRequest extends PictureSuggestionBaseRequest {
    public PictureSuggestionRemoveRequest(Context context, Peak Peak, int pictureUserId, boolean removePictureSuggestions, PictureSettings settings, Callback<Peak> callback) throws FilterException {
        super(context, Peak, settings, callback);
        putParam("picture_user_id", pictureUserId);
        putParam("remove_picture_suggestions", removePictureSuggestions);
    }
}
