package app.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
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
import eu.branevex.peakfinder.broadcast.LocationMessage;
import eu.branevex.peakfinder.services.LocationService;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.OfflineContent;

import java.util.ArrayList;

/**
 * Receives GPS fixes, corrects their altitude, and reports the first fix and each later movement
 * to a TrackerListener.
 */
public class LocationTracker implements LocationListener {
    private LocationManager locationManager;


    private ContextWrapper context;
    private Handler handler;
    private TrackerListener listener;
    private long lastFixTime = 0;
    private long lastBroadcastTime = 0;
    private boolean broadcastEnabled = false;
    private boolean altitudeCorrection = true;

    /**
     * Newest fix first, capped at 10 entries.
     */
    private ArrayList<Location> recentLocations = new ArrayList<>();

    public Location getLastLocation(){
        if (recentLocations.size() == 0){
            return null;
        }
        return recentLocations.get(0);
    }


    public interface TrackerListener {
        public void onMovement(Location mostRecent, double movedMeters, long elapsedMillis);
        public void onFirstFix(Location mostRecent);
    }

    public LocationTracker(Context context) {

        // Warm up the elevation provider in the background
        new Thread(new Runnable() {
            @Override
            public void run() {
                ElevationProvider.load();
            }
        }).start();


        // new Handler() binds to the calling thread's Looper, so the constructor must run on a
        // thread that has one, such as the main thread.
        this.handler = new Handler();
        this.context = new ContextWrapper(context);
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }


    /**
     * Starts GPS location updates if GPS is enabled and the location permissions are granted.
     * @param minTime minimum time interval between location updates, in milliseconds
     * @param minMoveDistance minimum distance between location updates, in meters
     */
    public void start(long minTime, float minMoveDistance, TrackerListener listener){
        // Listener and time are set before the checks. When GPS is off or a permission is missing,
        // nothing is requested and the caller is only told through the log.
        this.lastFixTime = System.currentTimeMillis();
        this.listener = listener;

        boolean gpsAvailable = MainActivity.isGpsEnabled(context);
        if (! gpsAvailable){
            Log.e(LocationTracker.class.getSimpleName(), "GPS not enabled");
            return;
        }
        boolean permissionOk = true;
        // Both fine and coarse location must be granted.
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            permissionOk = false;
        }else if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            permissionOk = false;
        }
        if (! permissionOk){
            Log.e(LocationTracker.class.getSimpleName(), "GPS permissions not granted");
            return;
        }

        requestUpdates(minTime, minMoveDistance);
    }


    /**
     * Requests location updates from the GPS provider.
     * @param minTime minimum time interval between location updates, in milliseconds
     * @param minMoveDistance minimum distance between location updates, in meters
     */
    @SuppressLint("MissingPermission")
    public void requestUpdates(long minTime, float minMoveDistance){
        // Already has permission, see start().

        // Requesting current location updates
        this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minMoveDistance, this);
    }

    public void stop(){
        // Updates keep running while LocationService.lastLocation is set. Pending handler
        // callbacks are always cleared.
        if(LocationService.lastLocation == null){
            this.locationManager.removeUpdates(this);
        }
        handler.removeCallbacksAndMessages(null);

    }

    public void onLocationChanged(Location current){

        // From here on, altitude means GPS altitude minus the provider's elevation. The saved
        // location, the listener and the broadcast all see the corrected value, because this step
        // runs first.
        if (altitudeCorrection) {
            // Correct the altitude by the provider's value at this position
            double elevation = ElevationProvider.getElevation(new LatLngPoint(current.getLatitude(), current.getLongitude()));
            current.setAltitude(current.getAltitude() - elevation);
        }

        // Saves at most once per 1.1 × minUpdateIntervalMs. For example, an interval of 1000 ms
        // allows a save every 1100 ms or more.
        if (System.currentTimeMillis() - lastBroadcastTime > ((double)OfflineContent.LastLocations.minUpdateIntervalMs * 1.1)) {
            // Save the location at most about once per update interval
            OfflineContent.LastLocations.saveLocation(context, current, false);
            lastBroadcastTime = System.currentTimeMillis();
        }


        if (this.recentLocations.size() == 0){
            this.recentLocations.add(0, current);
            // The listener must already be set by start(). The first fix triggers only onFirstFix,
            // and later fixes trigger onMovement.
            this.listener.onFirstFix(current);
        }else{
            this.recentLocations.add(0, current);
            double movement = 0;
            long elapsed = 0;
            // Always true after the add above. elapsed comes from the fixes' own timestamps, not
            // from wall-clock time.
            if (this.recentLocations.size() > 1){
                movement = DisplayUtils.GeoUtils.distance(this.recentLocations.get(0), this.recentLocations.get(1));
                elapsed = this.recentLocations.get(0).getTime() - this.recentLocations.get(1).getTime();
            }
            this.listener.onMovement(current, movement, elapsed);
        }

        // Drops the oldest fixes so at most 10 are kept.
        while(this.recentLocations.size() > 10){
            this.recentLocations.remove(this.recentLocations.size() -1);
        }



        if(this.broadcastEnabled){
            LocationMessage locationMessage = new LocationMessage(current);
            Intent intent = locationMessage.toIntent();
            this.context.sendBroadcast(intent);
        }






    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onProviderDisabled(String provider) {
    }



}
