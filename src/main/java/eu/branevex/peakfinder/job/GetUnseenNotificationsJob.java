/*
 * Queries user notifications through NotificationListener with a Firebase ValueEventListener and
 * waits, in a background job, for the answer or a timeout. onHandleWork starts the query, then
 * starts a Timer that checks every 500 ms and blocks on a one-count latch. The latch is released
 * by the data callback, the cancel callback, a failure to start the query, or the timeout,
 * whichever comes first.
 */
package eu.branevex.peakfinder.job;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.session.NotificationListener;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

public class GetUnseenNotificationsJob extends JobIntentService {

    /**
     * countDown on a latch that is already released does nothing, so a timeout that fires after
     * the data arrived has no further effect.
     */
    private CountDownLatch latch;
    private long startTime = 0;
    private int timeoutMillis = 20000; // 20 seconds
    private Timer timer;

    public static void enqueueFetch(Context context, int timeoutMillis) {
        Intent intent = new Intent(context, GetUnseenNotificationsJob.class);
        intent.putExtra("timeout", timeoutMillis);

        // Job id 6 ties this work to this service class in JobIntentService.
        JobIntentService.enqueueWork(context, GetUnseenNotificationsJob.class, 6, intent);
    }

    private void onTimeout() {
        Log.d("GetUnseenNotifsJob", "Timed out: " + (timeoutMillis / 1000.) + "s");
        latch.countDown();
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        Log.w("GetUnseenNotifsJob", "on handle work");

        if (intent.hasExtra("timeout")) {
            timeoutMillis = intent.getIntExtra("timeout", 20000);
        }

        latch = new CountDownLatch(1);

        // Runs without a network return before any query or timer is started.
        if (!MainActivity.isNetworkAvailable(getApplicationContext())) {
            Log.d("GetUnseenNotifsJob", "Internet connection unavailable");
            return;
        }

        Log.d("GetUnseenNotifsJob", "Retrieving notifications");

        try {
            NotificationListener.queryUserNotifications(getApplicationContext(), 10, new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e("GetUnseenNotifsJob", databaseError.getMessage());
                    latch.countDown();
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.d("GetUnseenNotifsJob", dataSnapshot.getChildrenCount() + " notifications retrieved");
                    // The flag is true only while a NotificationHandler is built for each child
                    // snapshot, and it is reset before the latch is released. The handlers'
                    // callbacks are empty, so the job itself uses none of their results.
                    NotificationListener.providerDisabled = true;
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        new NotificationListener.NotificationHandler(getApplicationContext(), snapshot, new NotificationListener.NotificationHandler.NotificationCallback() {
                            @Override
                            public void onNotificationReady(Notification notification) {
                            }

                            @Override
                            public void onError(String errorMessage) {
                            }
                        });
                    }

                    NotificationListener.providerDisabled = false;
                    latch.countDown();
                }
            });
        } catch (Exception e) {
            // Any exception from starting the query is logged as a missing login and releases the
            // latch, so the await below returns at once.
            e.printStackTrace();
            Log.d("GetUnseenNotifsJob", "User not logged");
            latch.countDown();
        }

        // the timeout is measured from here
        startTime = System.currentTimeMillis();
        timer = new Timer();

        try {
            // With the default 20000 ms, ticks come at 0, 500, 1000 ms and so on, and the first
            // tick with elapsed time over 20000 comes at about 20.5 s; the timer cancels itself
            // before calling onTimeout.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    long elapsed = System.currentTimeMillis() - startTime;

                    if (elapsed > timeoutMillis) {
                        timer.cancel();
                        onTimeout();
                    }
                }
            }, 0, 500);

            // Blocks the job thread until a callback, the exception path or the timeout releases
            // the latch, so the listener callbacks must arrive on another thread.
            latch.await();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.w("GetUnseenNotifsJob", "On destroy");
    }
}
