/*
 * Sends the details of a store purchase for checking through PURCHASE_VERIFY and returns a
 * Purchase2. The package name, sku, the purchase's original JSON text, its signature and its token
 * each go through put as string parameters.
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import eu.branevex.peakfinder.model.Purchase2;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;

public class PurchaseVerifyRequest extends BaseRequest<Purchase2> {
    public PurchaseVerifyRequest(Context context, String packageName, String sku, String originalJson, String signature, String purchaseToken, Callback<Purchase2> callback) {
        super(context, Action.PURCHASE_VERIFY, null, callback);
        Params params = new Params();
        params.put("package_name", packageName);
        params.put("sku", sku);
        params.put("original_json", originalJson);
        params.put("signature", signature);
        params.put("purchase_token", purchaseToken);
        initParams(context, params);
    }
}
