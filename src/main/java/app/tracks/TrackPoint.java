package app.tracks;

import android.os.Parcel;
import android.os.Parcelable;

public class TrackPoint implements Parcelable {
    public double latitude;
    public double longitude;
    public double altitude;
    public long timestamp;
    public long elapsedTime;
    public long pausedTime;
    public long duration;

    public TrackPoint(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
        altitude = in.readDouble();
        timestamp = in.readLong();
        elapsedTime = in.readLong();
        pausedTime = in.readLong();
        duration = in.readLong();
    }

    public TrackPoint() {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(altitude);
        dest.writeLong(timestamp);
        dest.writeLong(elapsedTime);
        dest.writeLong(pausedTime);
        dest.writeLong(duration);
    }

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
