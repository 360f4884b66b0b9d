// Stand-in for the Google Maps Android API: a plain local replacement, because the real map needs
// Google Play services. Written from this app's callers, with only the members they use.
package com.google.android.gms.maps.model;

public interface TileProvider {
    /** Returned when there is no tile at these coordinates. */
    Tile NO_TILE = new Tile(-1, -1, null);

    /** The tile, NO_TILE when there is none, or null when it cannot be had yet (asked again later). */
    Tile getTile(int x, int y, int zoom);
}
