package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK for Android (a map renderer that needs Google Play services on
 * a device): where the camera looks (target, zoom, bearing).
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.bearing = bearing;
    }

    public static Builder builder(CameraPosition camera) {
        return new Builder(camera);
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom
                + ", bearing=" + bearing + "}";
    }

    /**
     * Copies a position and changes some of its parts.
     */
    public static final class Builder {
        private LatLng target;
        private float zoom;
        private float bearing;

        public Builder(CameraPosition previous) {
            target = previous.target;
            zoom = previous.zoom;
            bearing = previous.bearing;
        }

        public Builder bearing(float bearing) {
            this.bearing = bearing;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom, bearing);
        }
    }
}
