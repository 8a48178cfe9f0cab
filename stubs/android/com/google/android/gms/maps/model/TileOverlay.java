package com.google.android.gms.maps.model;

import java.util.Collection;

/**
 * Stand-in for the Google Maps SDK for Android (a map renderer that needs Google Play services on
 * a device): a tile overlay that the map keeps until it is removed. No tile is requested or drawn.
 */
public final class TileOverlay {
    private final Collection<TileOverlay> owner;
    private final TileProvider tileProvider;

    public TileOverlay(TileOverlayOptions options, Collection<TileOverlay> owner) {
        if (options.tileProvider == null) {
            throw new IllegalArgumentException("no tile provider");
        }
        this.owner = owner;
        tileProvider = options.tileProvider;
        owner.add(this);
    }

    /**
     * Takes the overlay off the map; a second call does nothing.
     */
    public void remove() {
        owner.remove(this);
    }
}
