package com.google.android.gms.maps.model;

import java.util.Collection;

/**
 * Stand-in for the Google Maps SDK for Android (a map renderer that needs Google Play services on
 * a device): a circle that the map keeps until it is removed. Nothing is drawn. The constructor
 * is the stand-in's own link to the map's list of circles.
 */
public final class Circle {
    private final Collection<Circle> owner;
    private final LatLng center;
    private final double radius;
    private final float strokeWidth;
    private final int strokeColor;
    private final int fillColor;
    private Object tag;

    public Circle(CircleOptions options, Collection<Circle> owner) {
        this.owner = owner;
        center = options.center;
        radius = options.radius;
        strokeWidth = options.strokeWidth;
        strokeColor = options.strokeColor;
        fillColor = options.fillColor;
        owner.add(this);
    }

    public LatLng getCenter() {
        return center;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Takes the circle off the map; a second call does nothing.
     */
    public void remove() {
        owner.remove(this);
    }
}
