package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK for Android (a map renderer that needs Google Play services on
 * a device): what a circle is made from.
 */
public final class CircleOptions {
    LatLng center;
    double radius;
    float strokeWidth = 10.0f;
    int strokeColor = 0xff000000;
    int fillColor = 0;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public CircleOptions fillColor(int color) {
        fillColor = color;
        return this;
    }
}
