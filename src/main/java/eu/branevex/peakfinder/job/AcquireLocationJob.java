/*
 * Acquires one GPS fix per run of the job and uses it to drive the rest of the periodic location
 * work. onHandleWork requests GPS updates on its own HandlerThread, starts a Timer that checks for
 * a timeout once per second, and then blocks on a one-count latch. Whichever comes first,
 * onLocationChanged or the timer's timeout, claims the locationAcquired flag under the instance
 * lock, and the other side then does nothing. A fix goes through handleLocation, which stores and
 * broadcasts it, enqueues the upload and map-download jobs, and picks the next interval. Both
 * paths then set the next alarm and release the latch, which lets onHandleWork return.
 */
package eu.branevex.peakfinder.job;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import app.location.DateUtils2;
import app.location.PendingIntentFlags;

import androidx.core.content.ContextCompat;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.broadcast.LocationMessage;
import eu.branevex.peakfinder.model.Peak;
import eu.branevex.peakfinder.model.Peak2;
import eu.branevex.peakfinder.receivers.AcquireLocationReceiver;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.FileStorage;
import eu.branevex.peakfinder.session.LoggedUser;
import eu.branevex.peakfinder.session.OfflineContent;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

public class AcquireLocationJob extends JobIntentService implements LocationListener {

    /**
     * Released once per run, by handleLocation or onLocationTimeout; onHandleWork waits on it so
     * the job does not finish while the GPS request is still open.
     */
    private CountDownLatch locationLatch;
    /**
     * Claimed under synchronized(this) by whichever of the location callback and the timer task
     * gets there first; it is touched from the looper thread, the Timer thread and the job thread.
     */
    private volatile boolean locationAcquired = false;
    private LocationManager locationManager;
    private long requestStartTime = 0;
    /**
     * Overwritten by the "timeout" extra; if an intent lacks that extra, the value from an earlier
     * run of the same service instance is kept.
     */
    private int timeoutMillis = 20000; // 20 seconds
    private Timer timeoutTimer;
    /**
     * Static, so the interval chosen by handleLocation carries into later runs and into
     * onLocationTimeout; the default of 2,100,000 ms is 35 minutes.
     */
    public static long updateInterval = 35 * 60 * 1000;

    public static void enqueueAcquire(Context context, int timeoutMillis) {
        Intent intent = new Intent(context, AcquireLocationJob.class);
        intent.putExtra("timeout", timeoutMillis);
        // Job id 1 ties this work to this service class in JobIntentService.
        JobIntentService.enqueueWork(context, AcquireLocationJob.class, 1, intent);
    }

    private void handleLocation(Location location) {

        Log.d(getClass().getSimpleName(), "Location acquired: " + location.getLatitude() + ", " + location.getLongitude() + " " + location.getAltitude() + " " + location.getAccuracy());

        Log.d(getClass().getSimpleName(), "Adding to location history");
        // The fix is appended to the stored history and saved; the distance to the previous latest
        // fix is logged only when one exists.
        OfflineContent.LastLocations lastLocations = new OfflineContent.LastLocations(getApplicationContext());
        if (lastLocations.getLatestLocation() != null) {
            Log.d(getClass().getSimpleName(), "Distance from previous fix: " + DisplayUtils.GeoUtils.distance(location, lastLocations.getLatestLocation()) + "m");
        }
        lastLocations.addLocation(location);
        lastLocations.save(true);

        Log.d(getClass().getSimpleName(), "Sending broadcast");
        sendBroadcast(new LocationMessage(location).toIntent());

        Log.d(getClass().getSimpleName(), "Add Eagle Eye location");
        if (MainActivity.isNetworkAvailable(getApplicationContext())) {
            if (LoggedUser.isLoggedIn(getApplicationContext())) {
                Calendar date = Calendar.getInstance();
                date.setTimeInMillis(location.getTime());
                // The fix time is adjusted by DateUtils2.subtractZoneOffset before it is handed to
                // the upload job.
                DateUtils2.subtractZoneOffset(date);
                AddLastLocationJob.enqueueLastLocation(getApplicationContext(), location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getAccuracy(), date);
            }
            else {
                Log.w(getClass().getSimpleName(), "iUser not logged");
            }
        }
        else {
            Log.w(getClass().getSimpleName(), "internet connection unavailable");
        }

        Log.d(getClass().getSimpleName(), "Check summited peaks");
        if (MainActivity.isNetworkAvailable(getApplicationContext())) {
            // Radius 80000 and ratio 0.4 go to the download job, and true asks it to enqueue a
            // summit check for this position when it finishes.
            DownloadOfflineMapJob.enqueueMapDownload(getApplicationContext(), location.getLatitude(), location.getLongitude(), 80000, 0.4, true, null);
        }
        else {
            Log.w(getClass().getSimpleName(), "internet connection unavailable");
        }

        Log.d(getClass().getSimpleName(), "Reschedule location update");
        FileStorage.OfflineMapData offlineMapData = new FileStorage.OfflineMapData(getApplicationContext());
        // The nearest peak is looked up in map data already on the device, so this step works
        // offline; with no peak the distance stays 99999 and the basic interval applies.
        Peak nearestPeak = offlineMapData.findNearestPeak(location.getLatitude(), location.getLongitude());
        double distanceToPeak = 99999;
        if (nearestPeak != null) {
            Peak2 peakCopy = new Peak(nearestPeak);
            distanceToPeak = DisplayUtils.GeoUtils.distance(location.getLatitude(), location.getLongitude(), peakCopy.lat, peakCopy.lon);
        }

        // Within 800 of a peak (metres, as the log labels them) the interval drops to 900,000 ms,
        // which is 15 minutes; otherwise it is 2,100,000 ms, which is 35 minutes. For example, a
        // peak 650 away gives a 15-minute alarm.
        if (distanceToPeak > 800) {
            Log.d(getClass().getSimpleName(), "interval set to basic");
            updateInterval = 2100000L;
        }
        else {
            Log.d(getClass().getSimpleName(), "interval set to reduced");
            updateInterval = 900000L;
            Log.d(getClass().getSimpleName(), "distance to nearest peak: " + distanceToPeak + "m");
        }

        // The alarm is set before the latch is released, so the next run is already scheduled when
        // onHandleWork returns.
        scheduleNextUpdate();
        locationLatch.countDown();
    }

    private void scheduleNextUpdate() {
        long nextTime = System.currentTimeMillis() + updateInterval;

        Log.d(getClass().getSimpleName(), "Reschedule to: " + MainActivity.isoDateTimeFormat.format(new Date(nextTime)));

        Intent broadcastIntent = new Intent(getApplicationContext(), AcquireLocationReceiver.class);
        // Request code 1 with the same receiver intent yields the same PendingIntent each time, so
        // AlarmManager.set replaces any pending alarm instead of adding a second one.
        PendingIntent pending = PendingIntent.getBroadcast(getApplicationContext(), 1, broadcastIntent, PendingIntentFlags.withFlags(PendingIntent.FLAG_UPDATE_CURRENT));

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, nextTime, pending);
        }
        else {
            Log.e(getClass().getSimpleName(), "Alarm manager not found");
        }
    }

    /**
     * Runs on the Timer thread only after it has claimed locationAcquired; it reschedules with the
     * current static interval, stops GPS updates and frees onHandleWork.
     */
    private void onLocationTimeout() {
        Log.d(getClass().getSimpleName(), "Location timed out: " + (timeoutMillis / 1000.) + "s");
        scheduleNextUpdate();
        locationManager.removeUpdates(this);
        locationLatch.countDown();
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        Log.w(getClass().getSimpleName(), "On handle work");

        if (intent.hasExtra("timeout")) {
            timeoutMillis = intent.getIntExtra("timeout", 20000);
        }

        // A new latch and a cleared flag for each run, because the fields live on the service
        // instance and are reused across work items.
        locationLatch = new CountDownLatch(1);
        locationAcquired = false;

        // Both permissions are required; otherwise the run only logs and returns, and no next
        // alarm is set from here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Location callbacks are delivered on this thread's looper, because the job thread
            // itself is about to block on the latch.
            HandlerThread handlerThread = new HandlerThread("HandlerThread");
            handlerThread.start();
            Looper looper = handlerThread.getLooper();

            Log.d(getClass().getSimpleName(), "acquiring location");
            requestStartTime = System.currentTimeMillis();
            // GPS only, with updates at most every 1000 ms or every 1 m moved; only the first fix
            // delivered is used.
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 1000L, 1.0F, this, looper);

            // The period is 1000 ms starting at delay 0. With the default 20000 ms timeout, the
            // first tick with elapsed time over 20000 comes about 21 s after the request.
            timeoutTimer = new Timer();
            timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    long elapsedTime = System.currentTimeMillis() - requestStartTime;

                    boolean timedOut;
                    // The check and the claim share the lock with onLocationChanged, so a fix that
                    // arrives right at the timeout is handled by exactly one side.
                    synchronized (AcquireLocationJob.this) {
                        timedOut = !locationAcquired && elapsedTime > timeoutMillis;
                        if (timedOut)
                            locationAcquired = true;
                    }
                    if (timedOut) {
                        onLocationTimeout();
                        timeoutTimer.cancel();
                    }
                }

            }, 0, 1000);

            try {
                locationLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            handlerThread.quitSafely();
        }
        else {
            Log.e(getClass().getSimpleName(), "permissions not granted");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.w(getClass().getSimpleName(), "on destroy");
    }

    @Override
    public void onLocationChanged(Location location) {

        // Later fixes, or a fix arriving after the timeout has claimed the flag, return here
        // without doing anything.
        synchronized (this) {
            if (locationAcquired)
                return;

            locationAcquired = true;
        }

        handleLocation(location);

        // Updates are removed and the timer is cancelled only after handleLocation has already
        // released the latch.
        locationManager.removeUpdates(this);
        timeoutTimer.cancel();
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }
}
