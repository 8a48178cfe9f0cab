package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for the Google Maps SDK for Android (a map renderer that needs Google Play services on
 * a device): makes camera moves. Fitting bounds uses the Web-Mercator projection of Projection
 * and the size of the map view.
 */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate((current, width, height, density) -> position);
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate((current, width, height, density) ->
                new CameraPosition(target, current.zoom, current.bearing));
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate((current, width, height, density) ->
                new CameraPosition(target, zoom, current.bearing));
    }

    /**
     * Centres the bounds and takes the largest zoom at which they fit inside the view less the
     * padding on each side.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((current, width, height, density) -> {
            double west = bounds.southwest.longitude;
            double east = bounds.northeast.longitude;
            double spanX = (east >= west ? east - west : east + 360.0 - west) / 360.0;
            double spanY = Projection.mercatorY(bounds.southwest.latitude)
                    - Projection.mercatorY(bounds.northeast.latitude);
            double worldPx = Projection.TILE_SIZE_DP * density;
            double zoom = GoogleMap.MAX_ZOOM;
            if (spanX > 0) {
                zoom = Math.min(zoom, log2(Math.max(1, width - 2 * padding) / (worldPx * spanX)));
            }
            if (spanY > 0) {
                zoom = Math.min(zoom, log2(Math.max(1, height - 2 * padding) / (worldPx * spanY)));
            }
            zoom = Math.max(GoogleMap.MIN_ZOOM, zoom);
            return new CameraPosition(bounds.getCenter(), (float) zoom, 0.0f);
        });
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }
}
