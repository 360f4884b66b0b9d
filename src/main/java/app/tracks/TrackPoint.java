/*
 * Holds one visited map cell, its position, size, visit count and times, and lets it pass between
 * Android components as a Parcelable. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them, so a new field has to be added to both at the same position.
 */
package app.tracks;

import android.os.Parcel;
import android.os.Parcelable;

public class TrackPoint implements Parcelable {
    public double latitude;
    public double longitude;
    public double cellSize;
    public long timestamp;
    public long visitCount;
    public long firstVisitTime;
    public long duration;

    /**
     * Reads three doubles and then four longs, matching the write order.
     */
    public TrackPoint(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
        cellSize = in.readDouble();
        timestamp = in.readLong();
        visitCount = in.readLong();
        firstVisitTime = in.readLong();
        duration = in.readLong();
    }

    public TrackPoint() {}

    @Override
    public int describeContents() {
        // Returns 0 because the class holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(cellSize);
        dest.writeLong(timestamp);
        dest.writeLong(visitCount);
        dest.writeLong(firstVisitTime);
        dest.writeLong(duration);
    }

    /**
     * Android uses CREATOR to rebuild single points and arrays of points from a Parcel.
     */
    public static final Creator<TrackPoint> CREATOR = new Creator<TrackPoint>() {
        @Override
        public TrackPoint createFromParcel(Parcel in) {
            return new TrackPoint(in);
        }

        @Override
        public TrackPoint[] newArray(int size) {
            return new TrackPoint[size];
        }
    };
}
