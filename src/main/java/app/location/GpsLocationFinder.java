/*
 * Gets one GPS fix for a caller. start checks that GPS is on and that location permissions are
 * granted, then registers this object for GPS updates and, for a positive timeout, posts a timeout
 * task on the handler. Every delivered fix has its altitude rewritten against terrain elevation
 * and is saved to the last-locations store. While a run is active, the fix goes to the callback
 * once it is accurate enough or the timeout has passed. The running flag is shared by start, stop,
 * the timeout task and onLocationChanged.
 */
package app.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.core.content.ContextCompat;

import geo.elevation.core.LatLngPoint;
import geo.elevation.core.provider.ElevationProvider;
import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.session.OfflineContent;

public class GpsLocationFinder implements LocationListener {

    public interface Callback {
        void onError(String error);
        void onTimeout();
        void onLocation(Location location);
    }

    private LocationManager locationManager;
    private ContextWrapper context;
    private boolean running = false;
    private boolean waitingForFix = false;
    private long startTime = 0;
    private int timeoutSeconds = 0;
    private double targetAccuracy = 0;
    private boolean noTimeout = false;
    private Callback callback;
    private Handler handler;
    private boolean correctAltitude = true;

    /**
     * Elevation data loads on a thread that is never joined, so the constructor returns at once
     * and onLocationChanged can call getElevation before load has returned. The no-argument
     * Handler binds to the calling thread's Looper.
     */
    public GpsLocationFinder(Context context) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                ElevationProvider.load();
            }
        })).start();

        handler = new Handler();
        this.context = new ContextWrapper(context);
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    @SuppressLint("MissingPermission")
    private void startUpdates() {
        startTime = System.currentTimeMillis();
        running = true;
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, this);
        if (!noTimeout) {
            // The delay is the timeout plus 150 ms, e.g. 30 s gives 30150 ms; when it fires, the
            // run ends with onTimeout instead of a location.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.onTimeout();
                    locationManager.removeUpdates(GpsLocationFinder.this);
                    running = false;
                }
            }, (long)(timeoutSeconds * 1000.0 + 150));
        }
    }

    public double getTargetAccuracy() {
        return this.targetAccuracy;
    }
    public int getTimeoutSeconds() {
        return this.timeoutSeconds;
    }
    public boolean isRunning() {
        return this.running;
    }

    public void start(final int timeoutSeconds, final double targetAccuracy, Callback callback) {
        if (running) {
            Log.w("AcquireLocation", "already running");
            return;
        }
        if (!MainActivity.isGpsEnabled(this.context)) {
            Log.e(GpsLocationFinder.class.getSimpleName(), "GPS not enabled");
            callback.onError(context.getString(R.string.GPS_turned_off));
            return;
        }
        // Both coarse and fine location must be granted; one missing counts as a failure.
        if ((ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            callback.onError(context.getString(R.string.Missing_permissions));
            return;
        }
        waitingForFix = false;
        this.timeoutSeconds = timeoutSeconds;
        this.targetAccuracy = targetAccuracy;
        // A zero or negative timeout posts no timeout task; onLocationChanged then accepts a fix
        // as soon as the elapsed whole seconds exceed that value, e.g. with 0, any fix from the
        // first full second on.
        this.noTimeout = timeoutSeconds <= 0;
        this.callback = callback;
        startUpdates();
    }

    public void stop() {
        // Clearing the handler cancels a pending timeout task, so onTimeout cannot fire after
        // stop.
        locationManager.removeUpdates(this);
        running = false;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // compensate altitude
        if (correctAltitude) {
            // correctAltitude starts true and nothing here changes it, so each fix becomes height
            // above terrain: a device altitude of 1500 m over terrain at 1200 m becomes 300 m.
            double deviceAltitude = location.getAltitude();
            double terrainAltitude = ElevationProvider.getElevation(new LatLngPoint(location.getLatitude(), location.getLongitude()));
            double correctedAltitude = deviceAltitude - terrainAltitude;
            location.setAltitude(correctedAltitude);
        }

        OfflineContent.LastLocations.saveLocation(context, location, false);

        if (!running) {
            return;
        }
        double accuracy = location.getAccuracy();
        // Integer division truncates, so 30.9 s counts as 30 and a 30 s timeout is passed here
        // only from 31 s on.
        int elapsedSeconds = (int) ((System.currentTimeMillis() - startTime) / 1000);

        // Accepts a fix whose accuracy radius is at or below the target, e.g. 15 m against 20 m,
        // or any fix after the timeout; accepting removes updates, clears running and cancels the
        // timeout task.
        if (elapsedSeconds > getTimeoutSeconds() || accuracy <= getTargetAccuracy()) {
            callback.onLocation(location);
            locationManager.removeUpdates(this);
            running = false;
            handler.removeCallbacksAndMessages(null);
        }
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
