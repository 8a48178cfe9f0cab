/*
 * Builds a request under Action.PURCHASE_SEND_EMAIL carrying an int purchase id and a boolean
 * activated flag. The Void type parameter gives the callback no result object.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;

public class PurchaseActivateRequest extends BaseRequest<Void> {
    public PurchaseActivateRequest(Context context, int purchaseId, boolean activated, Callback<Void> callback) {
        super(context, Action.PURCHASE_SEND_EMAIL, null, callback);
        Params params = new Params();
        params.putInt("purchaseId", purchaseId);
        params.putBoolean("activated", activated);
        initParams(context, params);
    }
}
