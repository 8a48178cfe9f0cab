package com.google.android.gms.maps.model;

import java.util.Collection;

/**
 * Stand-in for the Google Maps SDK for Android (a map renderer that needs Google Play services on
 * a device): a marker that the map keeps until it is removed. Nothing is drawn. The constructor
 * is the stand-in's own link to the map's list of markers.
 */
public final class Marker {
    private final Collection<Marker> owner;
    private LatLng position;
    private String title;
    private BitmapDescriptor icon;
    private float anchorU;
    private float anchorV;
    private float rotation;
    private boolean visible = true;
    private boolean draggable;
    private boolean infoWindowShown;
    private Object tag;

    public Marker(MarkerOptions options, Collection<Marker> owner) {
        if (options.position == null) {
            throw new IllegalArgumentException("no position");
        }
        this.owner = owner;
        position = options.position;
        title = options.title;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        draggable = options.draggable;
        owner.add(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("no position");
        }
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    /**
     * Takes the marker off the map; a second call does nothing.
     */
    public void remove() {
        owner.remove(this);
        infoWindowShown = false;
    }
}
