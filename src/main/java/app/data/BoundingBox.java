/*
 * Holds a box as two corner coordinates and tests whether a point lies strictly inside it.
 */
package app.data;

public class BoundingBox {
  public double minX;
  public double minY;
  public double maxX;
  public double maxY;

  public boolean contains(double x, double y) {
    // Each pair is ordered first, so corners stored in either order give the same range.
    double minX = this.minX <= this.maxX ? this.minX : this.maxX;
    double maxX = this.minX <= this.maxX ? this.maxX : this.minX;
    double minY = this.minY <= this.maxY ? this.minY : this.maxY;
    double maxY = this.minY <= this.maxY ? this.maxY : this.minY;
    return minX < y && y < maxX && minY < x && x < maxY;
  }
}
