// Stand-in for the Google Maps Android API: a plain local replacement, because the real map needs
// Google Play services. Written from this app's callers, with only the members they use.
package com.google.android.gms.maps.model;

/** A tile layer on the map. The map that adds it supplies both methods. */
public abstract class TileOverlay {
    protected TileOverlay() {
    }

    public abstract void clearTileCache();

    public abstract void remove();
}
