package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the Google Maps SDK for Android (a map renderer that needs Google Play services on
 * a device): a line that the map keeps until it is removed. Nothing is drawn. The constructor is
 * the stand-in's own link to the map's list of lines.
 */
public final class Polyline {
    private final Collection<Polyline> owner;
    private List<LatLng> points;
    private float width;
    private int color;
    private List<PatternItem> pattern;
    private float zIndex;
    private boolean clickable;
    private Object tag;

    public Polyline(PolylineOptions options, Collection<Polyline> owner) {
        this.owner = owner;
        points = new ArrayList<>(options.points);
        width = options.width;
        color = options.color;
        pattern = options.pattern;
        owner.add(this);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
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
     * Takes the line off the map; a second call does nothing.
     */
    public void remove() {
        owner.remove(this);
    }
}
