/*
 * Carries a billing SkuDetails between components by sending its original JSON string under the
 * "skuDetails" extra and rebuilding a SkuDetails from that string on receipt.
 */
package eu.branevex.peakfinder.broadcast;

import android.content.Intent;

import com.android.billingclient.api.SkuDetails;

import org.json.JSONException;

public class BuyProductMessage extends BroadcastMessage {
    private SkuDetails skuDetails;

    public BuyProductMessage(Intent intent) {
        super();

        setAction("eu.branevex.peakfinder.broadcast.billing.buyProduct");

        // If the extra is missing or its JSON fails to parse, skuDetails stays null; toIntent then
        // leaves the extra out, so a round trip keeps it null.
        if (intent.hasExtra("skuDetails")) {
            try {
                skuDetails = new SkuDetails(intent.getStringExtra("skuDetails"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public BuyProductMessage(SkuDetails skuDetails) {
        super();

        setAction("eu.branevex.peakfinder.broadcast.billing.buyProduct");

        this.skuDetails = skuDetails;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public Intent toIntent() {
        Intent intent = new Intent(this.getAction());
        if (skuDetails != null) {
            intent.putExtra("skuDetails", skuDetails.getOriginalJson());
        }

        return intent;
    }
}
