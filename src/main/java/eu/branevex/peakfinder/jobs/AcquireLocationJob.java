/*
 * Obtains one GPS fix per run, acts on it, and sets a wake-up alarm for the next run. onHandleWork
 * registers this instance for GPS updates on a private HandlerThread, starts a one-second Timer
 * that watches for a timeout, then blocks on a latch. Whichever of onLocationChanged or the timer
 * task first flips locationAcquired wins. A fix goes through handleLocation, which stores history,
 * broadcasts, queues upload and peak-download jobs, and picks the next interval from the distance
 * to the nearest stored peak. A timeout only reschedules. Both paths release the latch so the work
 * thread can stop the handler thread.
 */
package eu.branevex.peakfinder.jobs;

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
import android.text.format.DateUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import compat.core.permission.PermissionCompat;
import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.models.NearbyPeak;
import eu.branevex.peakfinder.models.Peak;
import eu.branevex.peakfinder.utils.DensityUtils;
import eu.branevex.peakfinder.utils.EagleEyeSettings;
import eu.branevex.peakfinder.utils.PeakData;
import eu.branevex.peakfinder.utils.UserSession;
import eu.branevex.peakfinder.receivers.AcquireLocationReceiver;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

/**
 * The service registers itself as the LocationListener, so the fix callback and the timer task
 * both reach this instance's fields.
 */
public class AcquireLocationJob extends JobIntentService
        implements LocationListener {

    private Timer timer;
    private LocationManager locationManager;
    /**
     * Read and set only inside synchronized(this) in onLocationChanged and the timer task, which
     * run on different threads, so at most one of fix handling or timeout handling runs per work
     * item.
     */
    private volatile boolean locationAcquired = false;

    /**
     * Set just before requesting updates; the timer task measures elapsed time from here.
     */
    private long requestStartTime = 0;
    /**
     * Kept across work items, so an intent without a "timeout" extra reuses whatever value the
     * previous one set (20000 ms at first).
     */
    private int timeoutMs = 20000;

    /**
     * Static and shared by every instance: handleLocation writes it and scheduleNextUpdate reads
     * it, so a timeout reschedules with the interval chosen at the last successful fix, 35 minutes
     * before any fix.
     */
    public static long updateIntervalMs = DateUtils.MINUTE_IN_MILLIS * 35;

    /**
     * Created with a count of 1 per work item; onHandleWork waits on it until the fix or timeout
     * path counts it down.
     */
    private CountDownLatch locationLatch;

    /**
     * Job id 1 is the id this class passes to enqueueWork; the other jobs use 2, 3 and 4.
     */
    public static void enqueueWithTimeout(Context context, int timeoutMs) {
        Intent intent = new Intent(context, AcquireLocationJob.class);
        intent.putExtra("timeout", timeoutMs);
        enqueueWork(context, AcquireLocationJob.class, 1, intent);
    }

    /**
     * Runs on the HandlerThread looper passed to requestLocationUpdates, while the work thread
     * stays blocked in locationLatch.await().
     */
    private void handleLocation(Location location) {
        Log.d(this.getClass().getSimpleName(), "Location acquired: " + location.getLatitude() + ", " + location.getLongitude() + " " + location.getAltitude() + " " + location.getAccuracy());

        Log.d(this.getClass().getSimpleName(), "Adding to location history");
        {
            // The previously stored location is passed to updateWithPrevious before the new one is
            // added, so it is read before it is replaced.
            EagleEyeSettings.HistoryStore store = new EagleEyeSettings.HistoryStore(getApplicationContext());
            if (store.getLastLocation() != null) {
                DensityUtils.GeoUtils.updateWithPrevious(location, store.getLastLocation());
            }

            store.addLocation(location);
            store.setUpdated(true);
        }

        Log.d(this.getClass().getSimpleName(), "Sending broadcast");
        // Receivers get the fix as four extras; accuracy is sent as a float and altitude as a
        // double.
        Intent broadcastIntent = new Intent("eu.branevex.peakfinder.broadcast.newLocation");
        broadcastIntent.putExtra("lat", location.getLatitude());
        broadcastIntent.putExtra("lon", location.getLongitude());
        broadcastIntent.putExtra("alt", location.getAltitude());
        broadcastIntent.putExtra("accuracy", location.getAccuracy());
        sendBroadcast(broadcastIntent);

        Log.d(this.getClass().getSimpleName(), "Add Eagle Eye location");

        // The upload is queued only when both network and login checks pass; AddLastLocationJob
        // repeats the login check when it runs.
        if (MainActivity.isNetworkAvailable(getApplicationContext())) {
            if (UserSession.isLoggedIn(getApplicationContext())) {
                AddLastLocationJob.enqueueUpload(getApplicationContext(),
                        location.getLatitude(),
                        location.getLongitude(),
                        location.getAltitude(),
                        location.getAccuracy());
            } else {
                Log.w(this.getClass().getSimpleName(), "iUser not logged");
            }
        } else {
            Log.w(this.getClass().getSimpleName(), "internet connection unavailable");
        }

        Log.d(this.getClass().getSimpleName(), "Check summited peaks");

        // Requests peaks within an 80000 m radius, skips the download when the stored region
        // already covers the fix at ratio 0.4, and sets checkLocationForSummit so the download job
        // queues the summit check. With no network, no summit check is queued from this run.
        if (MainActivity.isNetworkAvailable(getApplicationContext())) {
            DownloadOfflinePeaksJob.enqueueDownload(getApplicationContext(),
                    location.getLatitude(),
                    location.getLongitude(),
                    80000,
                    0.4,
                    true,null);
        } else {
            Log.w(this.getClass().getSimpleName(), "internet connection unavailable");
        }

        Log.d(this.getClass().getSimpleName(), "Reschedule location update");

        // Poll more often when a peak is close by
        double distanceToNearestPeak= 99999.0;
        // The 99999 m starting distance means no stored peak leads to the basic 35-minute
        // interval.
        PeakData.PeakSaver saver = new PeakData.PeakSaver(getApplicationContext());
        NearbyPeak nearbyPeak = saver.getNearestPeak(location.getLatitude(),location.getLongitude());

        if(nearbyPeak!=null){
            Peak nearestPeak = new NearbyPeak(nearbyPeak);
            distanceToNearestPeak = DensityUtils.GeoUtils.distance(location.getLatitude(),location.getLongitude(),nearestPeak.latitude,nearestPeak.longitude);
        }

        // Example: a peak 500 m away gives 500 ≤ 800, so the next run comes in 15 minutes; at 1200
        // m it comes in 35 minutes.
        if(distanceToNearestPeak>800.0){
            Log.d(this.getClass().getSimpleName(),"interval set to basic");
            updateIntervalMs = DateUtils.MINUTE_IN_MILLIS * 35;
        }else{
            Log.d(this.getClass().getSimpleName(),"interval set to reduced");
            Log.d(this.getClass().getSimpleName(),"distance to nearest peak: "+distanceToNearestPeak+"m");
            updateIntervalMs = DateUtils.MINUTE_IN_MILLIS * 15;
        }


        scheduleNextUpdate();

        // Counted down last, after the alarm is set, so onHandleWork does not return before this
        // path finishes.
        locationLatch.countDown();
    }

    /**
     * Used on both the fix and timeout paths; the alarm broadcasts to AcquireLocationReceiver
     * after updateIntervalMs.
     */
    private void scheduleNextUpdate() {
        long triggerAtMillis = System.currentTimeMillis() + updateIntervalMs;
        Log.d(this.getClass().getSimpleName(), "Reschedule to: " + MainActivity.ThemeMode.format(new Date(triggerAtMillis)));

        Intent intent = new Intent(getApplicationContext(), AcquireLocationReceiver.class);

        // A fixed request code of 1 with FLAG_UPDATE_CURRENT yields the same PendingIntent each
        // time, so each call replaces the pending alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (alarmManager != null) {
            // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        } else {
            Log.e(this.getClass().getSimpleName(), "Alarm manager not found");
        }
    }

    /**
     * Runs on the Timer thread after the task has set locationAcquired, so a fix arriving later is
     * ignored by onLocationChanged.
     */
    private void onLocationTimeout() {
        Log.d(this.getClass().getSimpleName(), "Location timed out: " + (timeoutMs / (double) DateUtils.SECOND_IN_MILLIS) + "s");
        scheduleNextUpdate();
        locationManager.removeUpdates(this);

        locationLatch.countDown();
    }

    /**
     * Blocks the job's work thread until a fix is handled or the timeout fires, so each work item
     * spans one full acquisition attempt.
     */
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Log.w(this.getClass().getSimpleName(), "On handle work");

        // The fallback 20 * 1000 = 20000 ms applies only if the extra exists but is not an int.
        if (intent.hasExtra("timeout")) {
            timeoutMs = intent.getIntExtra("timeout", (int) (20 * DateUtils.SECOND_IN_MILLIS));
        }

        // A fresh latch and a cleared flag per work item; the previous attempt has already counted
        // its latch down.
        locationLatch = new CountDownLatch(1);
        locationAcquired = false;

        // Both fine and coarse permission must be granted. Otherwise it returns before requesting
        // updates or setting an alarm.
        if (PermissionCompat.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || PermissionCompat.checkPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e(this.getClass().getSimpleName(), "permissions not granted");
            return;
        }

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // A dedicated looper thread delivers location callbacks, because the work thread is about
        // to block on the latch.
        HandlerThread handlerThread = new HandlerThread("HandlerThread");
        handlerThread.start();
        Looper myLooper = handlerThread.getLooper();

        Log.d(this.getClass().getSimpleName(), "acquiring location");

        requestStartTime = System.currentTimeMillis();
        // GPS only, with a minimum of 1 s and 1 m between updates; the first callback ends the
        // attempt.
        locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                DateUtils.SECOND_IN_MILLIS,
                1,
                this,
                myLooper);
        // Checks every second whether the timeout has passed without a fix
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                long duration = currentTime - requestStartTime;

                boolean timedOut;
                // The check-and-set happens under the same lock as onLocationChanged, so a fix and
                // a timeout cannot both proceed.
                synchronized (AcquireLocationJob.this) {
                    // Example: with timeoutMs 20000 and ticks every second, the first tick with
                    // more than 20000 ms elapsed (about 21 s after the request) declares the
                    // timeout.
                    timedOut = !locationAcquired && duration > timeoutMs;
                    if (timedOut) {
                        locationAcquired = true;
                    }
                }
                if (timedOut) {
                    onLocationTimeout();
                    timer.cancel();
                }
            }
        }, 0, DateUtils.SECOND_IN_MILLIS);

        try {
            // On interruption the stack trace is printed and the handler thread is still stopped.
            locationLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // quitSafely lets callbacks already queued on the looper run before the thread ends.
        handlerThread.quitSafely();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.w(this.getClass().getSimpleName(), "on destroy");
    }

    /**
     * Only the first fix per attempt is processed. Updates are removed and the timer cancelled
     * after handleLocation, which has already released the latch.
     */
    @Override
    public void onLocationChanged(Location location) {
        synchronized (this) {
            if (locationAcquired) {
                return;
            }
            locationAcquired = true;
        }
        handleLocation(location);

        locationManager.removeUpdates(this);
        timer.cancel();
    }

    /**
     * These three callbacks are left empty; only onLocationChanged drives this job.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
