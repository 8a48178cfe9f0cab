package eu.branevex.peakfinder.session;

import android.content.Context;

import com.google.firebase.database.FirebaseDatabase;

import eu.branevex.peakfinder.model.PresenceStatus;

/**
 * The users' nodes in the Firebase Realtime Database: the presence status under users/{id}/status
 * and the notification entries under users/{id}/notifications that NotificationListener and
 * GetUnseenNotificationsJob read.
 */
public class FirebaseUsers {

    /**
     * The "type" of a notification entry. The label is the stored value and is sent to the server
     * as "type".
     */
    public enum NotificationType {
        UNKNOWN("unknown"),
        FRIEND_REQUEST("friend_request"),
        FRIEND_REQUEST_APPROVED("friend_request_approved"),
        NEW_RECORD("new_record"),
        RECORD_LIKE("record_like"),
        RECORD_COMMENT("record_comment"),
        /**
         * A plain message with its own "title" and "text".
         */
        OTHER("other");

        public final String label;

        NotificationType(String label) {
            this.label = label;
        }

        /**
         * A label that matches no type, or null, gives UNKNOWN.
         */
        public static NotificationType fromLabel(String label) {
            for (NotificationType type : values()) {
                if (type.label.equals(label))
                    return type;
            }
            return UNKNOWN;
        }
    }

    /**
     * Writes the status value (PresenceStatus.value, not the ordinal) for the logged-in user. Does
     * nothing when nobody is logged in.
     */
    public static void updateStatus(Context context, PresenceStatus status) {
        if (!LoggedUser.isLoggedIn(context))
            return;
        FirebaseDatabase.getInstance()
                .getReference("users/" + LoggedUser.getUserId(context) + "/status")
                .setValue(status.value);
    }

    /**
     * Called once the notification for an entry has been posted: the entry is removed from the
     * user's notifications, so neither the listener nor the job posts it again.
     */
    public static void sendNotification(int userId, String key) {
        FirebaseDatabase.getInstance()
                .getReference("users/" + userId + "/notifications")
                .child(key)
                .removeValue();
    }
}
