/*
 * Turns an incoming Android Intent into a typed message object. It matches the Intent's action
 * string against a fixed set of actions and hands the Intent to the matching subclass constructor,
 * which reads the extras back out. Each subclass sets its own action in its constructors and has a
 * toIntent method that writes the same extras, so an Intent built by one side decodes into a
 * matching message on the other. A null Intent, an unknown action, or a subclass constructor that
 * throws all give null.
 */
package eu.branevex.peakfinder.broadcast;

import android.content.Intent;

import java.util.Objects;

public abstract class BroadcastMessage {
    /**
     * Starts empty; every subclass constructor shown overwrites it through setAction with its own
     * fixed action string.
     */
    private String action = "";

    /**
     * Returns null rather than throwing for a null Intent or an unrecognised action, so callers
     * must null-check the result.
     */
    public static BroadcastMessage fromIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (Objects.equals(action, "eu.branevex.peakfinder.broadcast.newLocation")) {
                return new LocationMessage(intent);
            }
            if (Objects.equals(action, "eu.branevex.peakfinder.broadcast.newEnvironmentValues")) {
                return new EnvironmentValuesMessage(intent);
            }
            if (Objects.equals(action, "eu.branevex.peakfinder.broadcast.user.friendRequestApproved")) {
                return new FriendRequestAcceptedMessage(intent);
            }
            if (Objects.equals(action, "eu.branevex.peakfinder.broadcast.offlineSummit.new")) {
                // The two offline-summit constructors throw on bad peak JSON or a missing time;
                // the exception is printed and control falls through to the final null return
                // instead of reaching the caller.
                try {
                    return new OfflineSummitNewMessage(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (Objects.equals(action, "eu.branevex.peakfinder.broadcast.offlineSummit.uploaded")) {
                try {
                    return new OfflineSummitUploadedMessage(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (Objects.equals(action, "eu.branevex.peakfinder.broadcast.record.added")) {
                return new RecordAddedMessage(intent);
            }
            if (Objects.equals(action, "eu.branevex.peakfinder.broadcast.record.removed")) {
                return new RecordRemovedMessage(intent);
            }
            if (Objects.equals(action, "eu.branevex.peakfinder.broadcast.user.friendRequest.approved")) {
                return new FriendRequestResponse(intent);
            }
            if (Objects.equals(action, "eu.branevex.peakfinder.broadcast.offlineMap.details")) {
                return new OfflineMapDetailsMessage(intent);
            }
            if (Objects.equals(action, "eu.branevex.peakfinder.broadcast.eagleEye.stateChange")) {
                return new EagleEyeStateMessage(intent);
            }
            if (Objects.equals(action, "eu.branevex.peakfinder.broadcast.billing.buyProduct")) {
                return new BuyProductMessage(intent);
            }
            if (Objects.equals(action, "eu.branevex.peakfinder.broadcast.billing.purchaseSuccessful")) {
                return new PurchaseSuccessfulMessage(intent);
            }
        }

        return null;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
