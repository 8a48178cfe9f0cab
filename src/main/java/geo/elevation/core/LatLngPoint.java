package geo.elevation.core;

/**
 * A position in degrees (WGS84) for which ElevationProvider is asked for an elevation.
 */
public class LatLngPoint {

    public final double latitude;
    public final double longitude;

    public LatLngPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
