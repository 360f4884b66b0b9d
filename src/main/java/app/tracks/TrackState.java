package app.tracks;

public class TrackState {
    public double distance;
    long startTime;
    String note;
    public String title;
    public double averageSpeed;
    public int activityType;
    public boolean paused = false;
    public String category;
    public String color;

    public long getStartTime() {
        return startTime;
    }

    public String getNote() {
        return note;
    }

    public void setStartTime (long st) {
        startTime = st;
    }

    public void setNote (String n) {
        note = n;
    }
}
