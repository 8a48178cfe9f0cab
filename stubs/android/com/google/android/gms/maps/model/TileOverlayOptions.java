package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK for Android (a map renderer that needs Google Play services on
 * a device): what a tile overlay is made from.
 */
public final class TileOverlayOptions {
    TileProvider tileProvider;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }
}
