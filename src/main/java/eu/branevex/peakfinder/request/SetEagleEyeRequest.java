/*
 * Builds a USER_SET_EAGLE_EYE request carrying a single "enabled" flag through putBoolean. Turning
 * the setting on and turning it off both use this class, and the callback receives a Boolean.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;

public class SetEagleEyeRequest extends BaseRequest<Boolean> {
    public SetEagleEyeRequest(Context context, boolean enabled, Callback<Boolean> callback) {
        super(context, Action.USER_SET_EAGLE_EYE, null, callback);
        Params params = new Params();
        params.putBoolean("enabled", enabled);
        initParams(context, params);
    }
}
