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

/**
 * Notifications for summits reached offline, keyed by peak id.
 */
public class OfflineNotifications {
    /**
     * Must use the same offset as showOfflineSummitNotification: peak 1234 is posted and cancelled
     * as 200001234.
     */
    public static void cancelNotification(Context context, int peakId) {
        final androidx.core.app.m notificationManager = androidx.core.app.m.d(context);
        notificationManager.b(peakId + 200000000);
    }

    public static void showOfflineSummitNotification(Context context, PeakDate peakDate) {
        Intent intent = AddRecordActivity.createIntentForOffline(context, peakDate);
        // Both PendingIntents use request code 0. They remain separate because they target
        // different activities.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, PeakActivity.newIntent(context, peakDate.getPeak().id), PendingIntentFlags.withFlags(PendingIntent.FLAG_UPDATE_CURRENT));
        PendingIntent pendingIntent2 = PendingIntent.getActivity(context, 0, intent, PendingIntentFlags.withFlags(PendingIntent.FLAG_UPDATE_CURRENT));

        String text = peakDate.getPeak().getName(context);

        androidx.core.app.j.d_2 notificationBuilder = new androidx.core.app.j.d_2(context, "offlineSummited")
                .v(R.drawable.flag_ico)
                .j(text)
                .i(context.getString(R.string.Peak_summited))
                .w(new androidx.core.app.j.b_2().i(text).h(context.getString(R.string.Peak_summited)))
                .z(System.currentTimeMillis())
                .h(pendingIntent)
                .a(0, context.getString(R.string.to_Upload), pendingIntent2)
                .y(MainActivity.vibrationPattern)
                .q(MainActivity.accentColor, 800, 800);

        final androidx.core.app.m notificationManager = androidx.core.app.m.d(context);
        Notification notification = notificationBuilder.b();
        notificationManager.f(peakDate.getPeak().id + 200000000, notification);
    }
}
