// Stand-in for the Google Maps Android API: a plain local replacement, because the real map needs
// Google Play services. Written from this app's callers, with only the members they use.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
