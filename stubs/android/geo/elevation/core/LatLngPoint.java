package geo.elevation.core;

/**
 * Part of the ElevationProvider stand-in: a position in degrees (WGS84) for which
 * ElevationProvider is asked for an elevation.
 */
public class LatLngPoint {

    public final double latitude;
    public final double longitude;

    public LatLngPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
