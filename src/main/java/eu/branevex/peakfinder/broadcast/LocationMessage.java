/*
 * Moves a position fix between components as plain extras: coordinates, altitude, accuracy and fix
 * time in milliseconds. It also carries a first-location flag, a distance and a time delta, which
 * only the setters or an incoming Intent supply. It can be built from an android Location or from
 * a received Intent. toLocation rebuilds a Location under the GPS provider name, carrying over
 * only the five fix values.
 */
package eu.branevex.peakfinder.broadcast;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import java.util.Calendar;

public class LocationMessage extends BroadcastMessage {
    private double latitude = 0d;
    private double longitude = 0d;
    private double altitude = 0d;
    private float accuracy = 0f;
    /**
     * Each instance gets its own Calendar; the Intent constructor overwrites its time in place
     * instead of allocating another.
     */
    private Calendar time = Calendar.getInstance();

    private boolean firstLocation = false;
    private double distance = 0d;
    private long timeDelta = 0L;


    public LocationMessage(Intent intent) {
        super();

        setAction("eu.branevex.peakfinder.broadcast.newLocation");

        this.latitude = intent.getDoubleExtra("latitude", this.latitude);
        this.longitude = intent.getDoubleExtra("longitude", this.longitude);
        this.altitude = intent.getDoubleExtra("altitude", this.altitude);
        this.accuracy = intent.getFloatExtra("accuracy", this.accuracy);
        // A missing "date" extra sets the time to 0 ms, the epoch, rather than keeping the current
        // time the Calendar started with.
        long date = intent.getLongExtra("date", 0L);
        this.time.setTimeInMillis(date);
        this.firstLocation = intent.getBooleanExtra("firstLocation", this.firstLocation);
        this.distance = intent.getDoubleExtra("distance", this.distance);
        // The time delta travels under the short key "dt"; toIntent must write the same key for
        // this to round-trip.
        this.timeDelta = intent.getLongExtra("dt", this.timeDelta);
    }

    public LocationMessage(Location location) {
        super();

        setAction("eu.branevex.peakfinder.broadcast.newLocation");

        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.altitude = location.getAltitude();
        this.accuracy = location.getAccuracy();
        // Only the fix values come from the Location; firstLocation, distance and timeDelta keep
        // their defaults (false, 0, 0) unless the setters are called before toIntent.
        this.time = Calendar.getInstance();
        this.time.setTimeInMillis(location.getTime());
    }

    public double getDistance() {
        return this.distance;
    }

    public long getTimeDelta() {
        return this.timeDelta;
    }

    public Location toLocation() {
        // The provider is GPS whatever source produced the original fix, because the provider name
        // is not carried in the Intent.
        Location location = new Location(LocationManager.GPS_PROVIDER);

        location.setLatitude(this.latitude);
        location.setLongitude(this.longitude);
        location.setAltitude(this.altitude);
        location.setAccuracy(this.accuracy);
        location.setTime(this.time.getTimeInMillis());

        return location;
    }

    public boolean getFirstLocation(){ return this.firstLocation;}

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setTimeDelta(long timeDelta) {
        this.timeDelta = timeDelta;
    }

    public void setFirstLocation(boolean firstLocation) {
        this.firstLocation = firstLocation;
    }


    public Intent toIntent() {
        Intent intent = new Intent(this.getAction());

        intent.putExtra("latitude", this.latitude);
        intent.putExtra("longitude", this.longitude);
        intent.putExtra("altitude", this.altitude);
        intent.putExtra("accuracy", this.accuracy);
        intent.putExtra("date", this.time.getTimeInMillis());
        intent.putExtra("firstLocation", this.firstLocation);
        intent.putExtra("distance", this.distance);
        intent.putExtra("dt", this.timeDelta);

        return intent;
    }
}
