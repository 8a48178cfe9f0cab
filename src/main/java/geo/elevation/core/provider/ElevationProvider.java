package geo.elevation.core.provider;

import geo.elevation.core.LatLngPoint;

/**
 * Stand-in for the elevation model that the location classes subtract from the GPS altitude
 * (GpsLocationFinder, LocationTracker, services/LocationService). No such model or its data
 * ships with the app, so there is nothing to load and the elevation is 0 m everywhere: the
 * altitude stays as the GPS reports it.
 */
public class ElevationProvider {

    /**
     * Loads the model; callers run it on a background thread before the first fix. With no
     * model data there is nothing to load.
     */
    public static void load() {
    }

    /**
     * The model's elevation in meters at the point, which callers subtract from the GPS
     * altitude. Always 0 here (no model), which leaves the altitude unchanged.
     */
    public static double getElevation(LatLngPoint point) {
        return 0.0;
    }
}
