/*
 * Posts and cancels the local notification for a peak summited while offline. Both methods use the
 * peak id plus 200000000 as the notification id, so cancelNotification removes what
 * showOfflineSummitNotification posted.
 */
package eu.branevex.peakfinder.session;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.location.PendingIntentFlags;
import eu.branevex.peakfinder.AddRecordActivity;
import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.PeakActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.model.PeakDate;

public class OfflineNotifications {
    /**
     * For peak 37 this cancels notification id 200000037; if nothing is shown under that id, the
     * call has no effect.
     */
    public static void cancelNotification(Context context, int peakId) {
        final androidx.core.app.NotificationManagerCompat notificationManager = androidx.core.app.NotificationManagerCompat.from(context);
        notificationManager.cancel(peakId + 200000000);
    }

    /**
     * Tapping the notification opens the peak's page, and the Upload action opens
     * AddRecordActivity's offline intent for this peak date. No auto-cancel is set, so the
     * notification stays until cancelNotification runs or the user clears it.
     */
    public static void showOfflineSummitNotification(Context context, PeakDate peakDate) {
        Intent intent = AddRecordActivity.createIntentForOffline(context, peakDate);
        // Both PendingIntents use the peak id as request code. They remain separate because they target
        // different activities.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, peakDate.getPeak().id, PeakActivity.newIntent(context, peakDate.getPeak().id), PendingIntentFlags.withFlags(PendingIntent.FLAG_UPDATE_CURRENT));
        PendingIntent pendingIntent2 = PendingIntent.getActivity(context, peakDate.getPeak().id, intent, PendingIntentFlags.withFlags(PendingIntent.FLAG_UPDATE_CURRENT));

        String text = peakDate.getPeak().getDisplayName(context);

        androidx.core.app.NotificationCompat.Builder notificationBuilder = new androidx.core.app.NotificationCompat.Builder(context, "offlineSummited")
                .setSmallIcon(R.drawable.flag_ico)
                .setContentTitle(text)
                .setContentText(context.getString(R.string.Peak_summited))
                .setStyle(new androidx.core.app.NotificationCompat.BigTextStyle().setBigContentTitle(text).bigText(context.getString(R.string.Peak_summited)))
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .addAction(0, context.getString(R.string.to_Upload), pendingIntent2)
                .setVibrate(MainActivity.vibrationPattern)
                .setLights(MainActivity.accentColor, 800, 800);

        final androidx.core.app.NotificationManagerCompat notificationManager = androidx.core.app.NotificationManagerCompat.from(context);
        Notification notification = notificationBuilder.build();
        // Posting again for the same peak replaces the earlier notification instead of adding a
        // second one.
        notificationManager.notify(peakDate.getPeak().id + 200000000, notification);
    }
}
