/*
 * Builds a GET_RESIZED_PICTURE request that passes a picture URL and a size, sending the size as
 * the int "area" parameter. The callback expects a Bitmap.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;
import android.graphics.Bitmap;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;

public class ImageByUrlRequest extends BaseRequest<Bitmap> {
    public ImageByUrlRequest(Context context, String url, int size, Callback<Bitmap> callback) {
        super(context, Action.GET_RESIZED_PICTURE, null, callback);
        Params params = new Params();
        params.put("url", url);
        params.putInt("area", size);
        initParams(context, params);
    }
}
