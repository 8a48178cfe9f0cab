/*
 * Runs as a background job that asks NotificationFetcher for notifications and hands each returned
 * snapshot to a new NotificationTask. The worker thread waits on a one-count latch until the fetch
 * reports back, fails or times out. enqueue packs the time limit into the intent; onHandleWork
 * reads it, starts the fetch, then starts a Timer that checks every 500 ms and releases the latch
 * once timeoutMs has passed. When no internet is available the job returns before fetching.
 */
package eu.branevex.peakfinder.jobs;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.utils.NotificationFetcher;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

public class GetUnseenNotificationsJob extends JobIntentService {

    private CountDownLatch latch;
    private Timer timer;
    private long startTime = 0;
    private int timeoutMs = 20000;

    /**
     * Job id 6 is the id passed to enqueueWork for this service; the limit travels as the
     * "timeout" extra.
     */
    public static void enqueue(Context context, int limitMS){
        Intent intent = new Intent(context, GetUnseenNotificationsJob.class);
        intent.putExtra("timeout", limitMS);

        JobIntentService.enqueueWork(
                context,
                GetUnseenNotificationsJob.class,
                6,
                intent
        );
    }


    private void onTimeout(){
        Log.d("GetUnseenNotifsJob", "Timed out: " + timeoutMs/1000.0 + "s");
        latch.countDown();
    }


    @Override
    protected void onHandleWork(Intent intent) {

        Log.w("GetUnseenNotifsJob", "on handle work");

        if(intent.hasExtra("timeout")){
            timeoutMs = intent.getIntExtra("timeout", 20000);
        }

        // Reset for each work item; the listener, the catch branch and the timer can each count it
        // down, and extra countDown calls on a zero count have no effect.
        latch = new CountDownLatch(1);

        if(!MainActivity.isInternetAvailable(getApplicationContext())){
            Log.d("GetUnseenNotifsJob", "Internet connection unavailable");
            return;
        }


        Log.d("GetUnseenNotifsJob", "Retrieving notifications");

        try {
            NotificationFetcher.fetchNotifications(getApplicationContext(), 10, new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e("GetUnseenNotifsJob", databaseError.getMessage());
                    latch.countDown();
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    Log.d("GetUnseenNotifsJob", dataSnapshot.getChildrenCount() + " notifications retrieved");

                    // isFetching is raised only while the loop creates the tasks and is lowered
                    // before the latch is released.
                    NotificationFetcher.isFetching = true;

                    for (DataSnapshot notificationShot : dataSnapshot.getChildren()) {
                        // Each task is only constructed here; its callback is left empty because
                        // this job does not act on display results.
                        new NotificationFetcher.NotificationTask(
                                getApplicationContext(),
                                notificationShot,
                                // we don't care about what happens here for this specific task
                                new NotificationFetcher.NotificationTask.NotificationCallback() {
                                    @Override
                                    public void onError(String errorMessage) {

                                    }

                                    @Override
                                    public void onDisplayed(Notification notification) {

                                    }
                                }
                        );
                    }
                    NotificationFetcher.isFetching = false;
                    latch.countDown();
                }

            });

        }
        catch (Exception ex){
            // Any exception while starting the fetch releases the latch, so the wait below returns
            // at once.
            ex.printStackTrace();
            Log.d("GetUnseenNotifsJob", "User not logged");
            // the user is not logged in
            latch.countDown();
        }

        // The timer starts after the fetch is requested, so timeoutMs is measured from here, not
        // from the start of onHandleWork.
        timer = new Timer();
        try {

            startTime = System.currentTimeMillis();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    long elapsedMS = System.currentTimeMillis() - startTime;
                    if(elapsedMS > timeoutMs){
                        timer.cancel();
                        onTimeout();
                    }
                }
            }, 0, 500);
            // Blocks until the listener, the catch branch or the timer counts the latch down.
            this.latch.await();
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
