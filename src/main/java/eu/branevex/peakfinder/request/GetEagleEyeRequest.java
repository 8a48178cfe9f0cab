/*
 * Asks for a boolean under the eagle-eye action. The request adds no parameters of its own, so an
 * empty Params goes to initParams.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;

public class GetEagleEyeRequest extends BaseRequest<Boolean> {

    public GetEagleEyeRequest(Context context, Callback<Boolean> callback) {

        super(context, Action.USER_GET_EAGLE_EYE, null, callback);

        Params params = new Params();

        initParams(context, params);
    }
}
