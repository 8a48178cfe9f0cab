/*
 * Builds a FIREBASE_SEND_NOTIFICATION request that names a notification type by its label string.
 * The related item is sent as a long under "id".
 */
package eu.branevex.peakfinder.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.session.FirebaseUsers;

public class SendNotificationRequest extends BaseRequest<Void> {
    public SendNotificationRequest(Context context, FirebaseUsers.NotificationType type, long item_id, Callback<Void> callback) {
        super(context, Action.FIREBASE_SEND_NOTIFICATION, null, callback);
        Params params = new Params();
        // type must be non-null, because its label field is read directly.
        params.put("type", type.label);
        params.putLong("id", item_id);
        initParams(context, params);
    }
}
