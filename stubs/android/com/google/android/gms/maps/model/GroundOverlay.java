package com.google.android.gms.maps.model;

import java.util.Collection;

/**
 * Stand-in for the Google Maps SDK for Android (a map renderer that needs Google Play services on
 * a device): an image laid on the map, kept by the map until it is removed. Nothing is drawn.
 */
public final class GroundOverlay {
    private final Collection<GroundOverlay> owner;
    private boolean visible = true;
    private Object tag;

    GroundOverlay(Collection<GroundOverlay> owner) {
        this.owner = owner;
        owner.add(this);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Object getTag() {
        return tag;
    }

    /**
     * Takes the overlay off the map; a second call does nothing.
     */
    public void remove() {
        owner.remove(this);
    }
}
