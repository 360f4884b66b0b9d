/*
 * Plain mutable holder for a latitude, longitude, zoom and Y scale, with no behaviour of its own.
 */
package app.tracks;

public class CoordinateBounds {
    public double latitude;
    public double longitude;
    public float zoom;
    public float scaleY;
}
