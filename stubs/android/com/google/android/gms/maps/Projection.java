package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Stand-in for the Google Maps SDK for Android (a map renderer that needs Google Play services on
 * a device): the camera's view in a plain Web-Mercator projection (256 dp world at zoom 0),
 * ignoring bearing.
 */
public final class Projection {
    static final double TILE_SIZE_DP = 256.0;

    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final float density;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.density = density;
    }

    public VisibleRegion getVisibleRegion() {
        double worldPx = TILE_SIZE_DP * density * Math.pow(2.0, camera.zoom);
        double halfX = width / 2.0 / worldPx;
        double halfY = height / 2.0 / worldPx;
        double centerX = (camera.target.longitude + 180.0) / 360.0;
        double centerY = mercatorY(camera.target.latitude);
        double south = latitude(Math.min(1.0, centerY + halfY));
        double north = latitude(Math.max(0.0, centerY - halfY));
        double west;
        double east;
        if (halfX >= 0.5) {
            west = -180.0;
            east = 180.0 - 1e-9;
        } else {
            west = (centerX - halfX) * 360.0 - 180.0;
            east = (centerX + halfX) * 360.0 - 180.0;
        }
        return new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    /**
     * Latitude to the Web-Mercator y in [0, 1], 0 at the top of the world.
     */
    static double mercatorY(double latitude) {
        double lat = Math.max(-85.05112878, Math.min(85.05112878, latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
    }

    private static double latitude(double mercatorY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * mercatorY))));
    }
}
