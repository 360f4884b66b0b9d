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

    public long getCellId(double latitude, double longitude, int zoom, long time, boolean applyBias, long biasStart) {
        // Latitude -33.9 and longitude 151.2 reach the store as 56.1 and 331.2, so valid
        // coordinates stay within 0..180 and 0..360.
        return store.estimateThreshold(latitude + 90d, longitude + 180d, zoom, time, applyBias, biasStart);
    }

    public long getCellIdNow(double latitude, double longitude, int zoom, boolean applyBias, long biasStart) {
        return store.estimateThreshold(latitude + 90d, longitude + 180d, zoom, System.currentTimeMillis(), applyBias, biasStart);
    }

    public void release() {
        // release() starts a batch on the store, and shutdown() ends it.
        store.startBatch();
    }

    public void queryAreas(final String collection, final long[] startTimes, final long[] endTimes, final double[] durations, final double[] distances) {
        store.loadStatistics(collection, startTimes, endTimes, durations, distances);
    }

    public void shutdown() {
        store.endBatch();
    }

    public double getScale(double latitude) {
        // The latitude goes to the store unshifted, unlike in the other lookups.
        return store.latitudeScale(latitude);
    }

    public TrackPoint getCell(final double latitude, final double longitude, final float scale, boolean applyBias) {
        return store.readPoint(latitude + 90d, longitude + 180d, scale, applyBias);
    }

    public List getCellsInBounds(BoundingBox bounds, float scale, boolean applyBias) {
        // Bounds are passed as stored, without reordering. Y maps to latitude and X to longitude.
        double latitudeFrom = bounds.minY + 90d;
        double latitudeTo = bounds.maxY + 90d;
        double longitudeFrom = bounds.minX + 180d;
        double longitudeTo = bounds.maxX + 180d;
        return store.getPoints(latitudeFrom, latitudeTo, longitudeFrom, longitudeTo, scale, applyBias);
    }

    public double[] getAreaBounds(String collection) {
        return store.readRandomLocation(collection);
    }

    public void markSeen(final double latitude, final double longitude, final long timestamp) {
        store.propagateValue(latitude + 90d, longitude + 180d, timestamp);
    }

}
