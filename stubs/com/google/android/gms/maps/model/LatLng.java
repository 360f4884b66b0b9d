// Stand-in for the Google Maps Android API: a plain local replacement, because the real map needs
// Google Play services. Written from this app's callers, with only the members they use.
package com.google.android.gms.maps.model;

/** A point in degrees. Latitude is clamped to [-90, 90] and longitude wrapped to [-180, 180). */
public final class LatLng {
    /**
     * Unlike the real class, equals compares identity, not coordinates.
     */
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
        this.longitude = (-180.0 <= longitude && longitude < 180.0)
                ? longitude : ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
    }
}
