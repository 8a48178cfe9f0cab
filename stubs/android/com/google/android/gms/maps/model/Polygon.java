package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the Google Maps SDK for Android (a map renderer that needs Google Play services on
 * a device): a polygon that the map keeps until it is removed. Nothing is drawn. The constructor
 * is the stand-in's own link to the map's list of polygons.
 */
public final class Polygon {
    private final Collection<Polygon> owner;
    private final List<LatLng> points;
    private final float strokeWidth;
    private final int strokeColor;
    private final int fillColor;
    private float zIndex;
    private boolean visible = true;
    private boolean clickable;
    private Object tag;

    public Polygon(PolygonOptions options, Collection<Polygon> owner) {
        this.owner = owner;
        points = new ArrayList<>(options.points);
        strokeWidth = options.strokeWidth;
        strokeColor = options.strokeColor;
        fillColor = options.fillColor;
        clickable = options.clickable;
        owner.add(this);
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Takes the polygon off the map; a second call does nothing.
     */
    public void remove() {
        owner.remove(this);
    }
}
