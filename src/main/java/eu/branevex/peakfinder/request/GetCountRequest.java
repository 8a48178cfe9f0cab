/*
 * Sends its action with only the common fields and delivers an Integer result.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;

public class GetCountRequest extends BaseRequest<Integer> {

    public GetCountRequest(Context context, Callback<Integer> callback) {
        super(context, Action.USER_ACTIVATE_SUMMIT_TRIAL, null, callback);
        // super received null params, so this call is what adds the common fields and the action
        // name, even with an empty Params.
        initParams(context, new Params());
    }
}
