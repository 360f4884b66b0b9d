/*
 * Converts between lat/lng and pixel positions inside one map tile using spherical Mercator. The
 * zoom-0 world is tileSize pixels wide and is scaled by 2^zoom. getBounds unprojects the tile's
 * corner pixels into a LatLngBounds, and projectToTile gives a point's pixel offset from the
 * tile's top-left corner.
 */
package app.data;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class TileProjection {
    private double latScale;
    private double lngScale;
    private Point origin;
    private int tileSize;
    private int tileX;
    private int tileY;
    private int zoom;

    public static class Point {
        public double x;
        public double y;

        public Point(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    public TileProjection(int tileSize, int tileX, int tileY, int zoom) {
        this.tileSize = tileSize;
        this.tileX = tileX;
        this.tileY = tileY;
        this.zoom = zoom;
        tileSize = this.tileSize;
        // The origin is the world centre, where lat 0, lng 0 lands; with tileSize 256 it is (128,
        // 128).
        this.origin = new Point((double) (tileSize / 2), (double) (tileSize / 2));
        this.lngScale = ((double) this.tileSize) / 360.0d;
        // This is pixels per radian of Mercator y, tileSize / 2π.
        this.latScale = ((double) this.tileSize) / 6.283185307179586d;
    }

    private double clamp(double value, double min, double max) {
        return Math.min(Math.max(value, min), max);
    }

    // Mercator projection of a lat/lng pair into world pixel coordinates
    private void project(double lat, double lng, Point point) {
        point.x = this.origin.x + (this.lngScale * lng);
        // The clamp keeps the sine away from ±1, where the log diverges. It caps latitudes beyond
        // about ±89.19°.
        double clamp = clamp(Math.sin(Math.toRadians(lat)), -0.9999d, 0.9999d);
        double originY = this.origin.y;
        double scale = this.latScale;
        // The sign is negated so that y grows southward, as in screen pixels.
        point.y = originY + ((-scale) * (Math.log((clamp + 1.0d) / (1.0d - clamp)) * 0.5d));
    }

    private Point normalize(Point point) {
        // 1 << zoom equals 2^zoom for zoom 0 to 30.
        int i = 1 << this.zoom;
        return new Point(point.x / ((double) i), point.y / ((double) i));
    }

    private LatLng unproject(Point point) {
        // This inverts project: lat = 2·atan(exp(-(y - originY) / latScale)) - π/2, and lng = (x -
        // originX) / lngScale.
        return new LatLng(Math.toDegrees((2.0d * Math.atan(Math.exp((point.y - this.origin.y) / (-this.latScale)))) - 1.5707963267948966d), (point.x - this.origin.x) / this.lngScale);
    }

    private void scaleToZoom(Point point, Point target) {
        int i = 1 << this.zoom;
        target.x = point.x * ((double) i);
        target.y = point.y * ((double) i);
    }

    public LatLngBounds getBounds() {
        int i = this.tileSize;
        // The southwest corner is the tile's bottom-left pixel (row tileY+1), and the northeast
        // corner is its top-right pixel (column tileX+1). Both are divided by 2^zoom back to
        // zoom-0 units before unprojecting.
        LatLng southwest = unproject(normalize(new Point((double) (this.tileX * i), (double) ((this.tileY + 1) * i))));
        i = this.tileSize;
        return new LatLngBounds(southwest, unproject(normalize(new Point((double) ((this.tileX + 1) * i), (double) (this.tileY * i)))));
    }

    public void projectToTile(double lat, double lng, Point point) {
        project(lat, lng, point);
        scaleToZoom(point, point);
        // This makes the point tile-relative. At zoom 1 with tileSize 256, a point at world x 300
        // in tileX 1 ends up at x 44.
        point.x -= (double) (this.tileSize * this.tileX);
        point.y -= (double) (this.tileSize * this.tileY);
    }
}
