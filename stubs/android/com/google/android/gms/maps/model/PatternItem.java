package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK for Android (a map renderer that needs Google Play services on
 * a device): one element of a stroke pattern.
 */
public class PatternItem {
    PatternItem() {
    }
}
