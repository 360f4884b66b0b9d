// Stand-in for the Google Maps Android API: a plain local replacement, because the real map needs
// Google Play services. Written from this app's callers, with only the members they use.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

/** The map's projection at the time GoogleMap.getProjection() was called. */
public final class Projection {
    private final VisibleRegion visibleRegion;

    Projection(VisibleRegion visibleRegion) {
        this.visibleRegion = visibleRegion;
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }
}
