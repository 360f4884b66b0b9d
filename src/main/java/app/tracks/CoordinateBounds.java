package app.tracks;

public class CoordinateBounds {
    public double startX;
    public double startY;
    public float scaleX;
    public float scaleY;
}
