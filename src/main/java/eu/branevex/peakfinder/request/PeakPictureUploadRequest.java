/*
 * Uploads a picture for a peak through PEAK_ADD_PICTURE. The int peak_id is paired with the
 * Bitmap, which BitmapUtils.toBase64WithFormat converts to a string using JPEG as the format.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;
import android.graphics.Bitmap;

import app.location.BitmapUtils;
import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;

public class PeakPictureUploadRequest extends BaseRequest<String> {
    public PeakPictureUploadRequest(Context context, int peak_id, Bitmap picture, Callback<String> callback) {
        super(context, Action.PEAK_ADD_PICTURE, null, callback);
        Params params = new Params();
        params.putInt("peak_id", peak_id);
        // The whole converted image travels as one string parameter.
        params.put("picture", BitmapUtils.toBase64WithFormat(picture, Bitmap.CompressFormat.JPEG));
        initParams(context, params);
    }
}
