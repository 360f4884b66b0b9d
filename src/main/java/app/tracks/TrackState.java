/*
 * Carries the display values for one region: progress percentages and their texts, area and rank
 * texts, and an icon resource. regionIndex and name are package-private and reached from elsewhere
 * through their getters and setters.
 */
package app.tracks;

public class TrackState {
    public double area2Percent;
    long regionIndex;
    String name;
    public String percentText;
    public double area1Percent;
    public int iconRes;
    public boolean isUser = false;
    public String areaText;
    public String rankText;

    public long getRegionIndex() {
        return regionIndex;
    }

    public String getName() {
        return name;
    }

    public void setRegionIndex (long index) {
        regionIndex = index;
    }

    public void setName (String n) {
        name = n;
    }
}
