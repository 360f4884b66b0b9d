// Stand-in for the Google Maps Android API: a plain local replacement, because the real map needs
// Google Play services. Written from this app's callers, with only the members they use.
package com.google.android.gms.maps.model;

/** A marker on the map. The map that adds it supplies remove() and showInfoWindow(). */
public abstract class Marker {
    private final String id;
    private LatLng position;
    private boolean draggable;

    protected Marker(String id, LatLng position) {
        this.id = id;
        this.position = position;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        position = latLng;
    }

    /** Kept as given; the stand-in has no dragging. */
    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public abstract void remove();

    public abstract void showInfoWindow();
}
