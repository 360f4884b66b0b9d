/*
 * Forwards location visits, cell lookups and statistics queries to a HeatmapStore created from the
 * given context. Each latitude and longitude is moved into the store's nonnegative range before it
 * is forwarded. Database paths and batch calls pass through unchanged.
 */
package app.data;

import android.content.Context;

import app.tracks.TrackPoint;

import java.util.List;

// Coordinates are shifted by +90 and +180 before they reach the store.
public class CellIndex {
    private HeatmapStore store;

    public CellIndex(Context context) {
        store = new HeatmapStore(context);
    }

    public long addVisit(double latitude, double longitude, int visits, long time, boolean exactZoom, long lastTime) {
        // A latitude of -90 reaches the store as 0, and so does a longitude of -180, so valid
        // inputs arrive in 0..180 and 0..360.
        return store.addVisits(latitude + 90d, longitude + 180d, visits, time, exactZoom, lastTime);
    }

    public long addVisitNow(double latitude, double longitude, int visits, boolean exactZoom, long lastTime) {
        // Same as addVisit, except that the visit time comes from the system clock.
        return store.addVisits(latitude + 90d, longitude + 180d, visits, System.currentTimeMillis(), exactZoom, lastTime);
    }

    public void startBatch() {
        store.startBatch();
    }

    public void queryAreas(final String dbPath, final long[] cellCount, final long[] visitCount, final double[] area, final double[] visitArea) {
        store.loadStatistics(dbPath, cellCount, visitCount, area, visitArea);
    }

    public void endBatch() {
        store.endBatch();
    }

    public double getScale(double latitude) {
        // Here the latitude goes through unshifted, unlike in the other coordinate calls.
        return store.latitudeScale(latitude);
    }

    public TrackPoint getCell(final double latitude, final double longitude, final float zoomLevel, boolean exactZoom) {
        return store.readPoint(latitude + 90d, longitude + 180d, zoomLevel, exactZoom);
    }

    public List getCellsInBounds(BoundingBox bounds, float zoomLevel, boolean exactZoom) {
        // minY and maxY are treated as latitudes, and minX and maxX as longitudes.
        double latitudeFrom = bounds.minY + 90d;
        double latitudeTo = bounds.maxY + 90d;
        double longitudeFrom = bounds.minX + 180d;
        double longitudeTo = bounds.maxX + 180d;
        return store.getPoints(latitudeFrom, latitudeTo, longitudeFrom, longitudeTo, zoomLevel, exactZoom);
    }

    public double[] getRandomLocation(String dbPath) {
        // The store's result is returned without undoing the coordinate shift.
        return store.readRandomLocation(dbPath);
    }

    public void setPhotoTime(final double latitude, final double longitude, final long timestamp) {
        store.propagateValue(latitude + 90d, longitude + 180d, timestamp);
    }

}
