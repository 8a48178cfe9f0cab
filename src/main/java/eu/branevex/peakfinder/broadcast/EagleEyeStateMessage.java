/*
 * Broadcasts a single on/off flag under the "enabled" extra, read back through getEnabled.
 */
package eu.branevex.peakfinder.broadcast;

import android.content.Intent;

public class EagleEyeStateMessage extends BroadcastMessage {
    private boolean enabled = false;


    public EagleEyeStateMessage(Intent intent) {
        super();

        setAction("eu.branevex.peakfinder.broadcast.eagleEye.stateChange");

        // An Intent without the extra decodes as disabled, because the field's initial false is
        // passed as the fallback.
        this.enabled = intent.getBooleanExtra("enabled", this.enabled);
    }



    public EagleEyeStateMessage(boolean enabled) {
        super();

        setAction("eu.branevex.peakfinder.broadcast.eagleEye.stateChange");

        this.enabled = enabled;
    }

    public boolean getEnabled() { return enabled; }


    public Intent toIntent() {
        Intent intent = new Intent(this.getAction());

        intent.putExtra("enabled", this.enabled);

        return intent;
    }
}
