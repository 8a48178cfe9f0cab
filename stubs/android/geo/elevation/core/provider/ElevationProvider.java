package geo.elevation.core.provider;

import geo.elevation.core.LatLngPoint;

/**
 * Stand-in for the outside elevation (geoid) model whose height the location classes subtract
 * from the GPS altitude (GpsLocationFinder, LocationTracker, services/LocationService). The real
 * provider is a library with its own grid data, which neither the app nor a served package
 * provides, so this plain stand-in loads nothing and gives 0 m everywhere: the altitude stays as
 * the GPS reports it.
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
