/*
 * Unlike the SDK class, this stub has no contains or including method and is not Parcelable, so a
 * box can only be made through the constructor or the Builder and cannot be put in a Bundle or an
 * Intent.
 */
package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK for Android (a map renderer that needs Google Play services on
 * a device): a latitude/longitude rectangle. A box whose southwest longitude is greater than its
 * northeast one crosses the 180th meridian.
 */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (northeast.latitude < southwest.latitude) {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
                    + southwest.latitude + " > " + northeast.latitude + ")");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLng getCenter() {
        double lat = (southwest.latitude + northeast.latitude) / 2.0;
        double west = southwest.longitude;
        double east = northeast.longitude;
        double lon = west <= east ? (west + east) / 2.0 : (west + 360.0 + east) / 2.0;
        return new LatLng(lat, lon);
    }

    private static double westDistance(double west, double lon) {
        return ((west - lon) % 360.0 + 360.0) % 360.0;
    }

    private static double eastDistance(double east, double lon) {
        return ((lon - east) % 360.0 + 360.0) % 360.0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LatLngBounds)) return false;
        LatLngBounds other = (LatLngBounds) o;
        return southwest.equals(other.southwest) && northeast.equals(other.northeast);
    }

    @Override
    public int hashCode() {
        return 31 * southwest.hashCode() + northeast.hashCode();
    }

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }

    /**
     * Collects points and returns the smallest box that holds them all.
     */
    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.NaN;
        private double east = Double.NaN;

        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            double lon = point.longitude;
            if (Double.isNaN(west)) {
                west = lon;
                east = lon;
            } else if (!(west <= east ? west <= lon && lon <= east : west <= lon || lon <= east)) {
                if (westDistance(west, lon) < eastDistance(east, lon)) {
                    west = lon;
                } else {
                    east = lon;
                }
            }
            return this;
        }

        public LatLngBounds build() {
            if (Double.isNaN(west)) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
