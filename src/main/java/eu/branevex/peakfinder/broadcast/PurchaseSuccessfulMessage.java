/*
 * Reports a completed purchase by its sku string, stored under the "sku" extra.
 */
package eu.branevex.peakfinder.broadcast;

import android.content.Intent;

public class PurchaseSuccessfulMessage extends BroadcastMessage {
    private String sku = "";


    public PurchaseSuccessfulMessage(Intent intent) {
        super();

        setAction("eu.branevex.peakfinder.broadcast.billing.purchaseSuccessful");

        // Without the extra the sku stays the empty string; with it, the extra's value is taken as
        // is.
        if (intent.hasExtra("sku")) {
            this.sku = intent.getStringExtra("sku");
        }
    }

    public PurchaseSuccessfulMessage(String sku) {
        super();

        setAction("eu.branevex.peakfinder.broadcast.billing.purchaseSuccessful");

        this.sku = sku;
    }

    public Intent toIntent() {
        Intent intent = new Intent(this.getAction());

        intent.putExtra("sku", this.sku);

        return intent;
    }
}
