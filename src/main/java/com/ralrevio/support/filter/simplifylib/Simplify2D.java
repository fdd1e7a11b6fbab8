/*
 * Gives the shared radial-distance and Douglas-Peucker passes planar squared distances, reading x
 * and y from a DataSource2D. Squared values are enough because the passes only compare them
 * against the squared tolerance.
 */
package com.ralrevio.support.filter.simplifylib;

public class Simplify2D extends AbstractSimplify<DataSource2D> {
  
  public Simplify2D(DataSource2D dataSource) {
    super(dataSource);
  }

  @Override
  public double getSquareDistance(int index, int otherIndex) {
    DataSource2D dataSource = getDataSource();
    double dx = dataSource.getX(index) - dataSource.getX(otherIndex);
    double dy = dataSource.getY(index) - dataSource.getY(otherIndex);
    return dx * dx + dy * dy;
  }

  @Override
  public double getSquareSegmentDistance(int index, int firstIndex, int lastIndex) {
    // elevation we store as z, but is transparent for here.
    DataSource2D dataSource = getDataSource();
    double x = dataSource.getX(firstIndex);
    double y = dataSource.getY(firstIndex);
    double lastX = dataSource.getX(lastIndex);
    double lastY = dataSource.getY(lastIndex);
    double pointX = dataSource.getX(index);
    double pointY = dataSource.getY(index);
    double dx = lastX - x;
    double dy = lastY - y;
    double t;

    // A zero-length segment would make the projection divide by zero, so the result falls back to
    // the distance from the first endpoint.
    if (dx != 0 || dy != 0) {
      // t runs from 0 at the first endpoint to 1 at the last; for segment (0,0)-(4,0) and point
      // (1,3), t = 4/16 = 0.25, the closest point is (1,0) and the result is 9.
      t = ((pointX - x) * dx + (pointY - y) * dy) / (dx * dx + dy * dy);
      // Projections past either end clamp to the nearer endpoint; t <= 0 leaves the first endpoint
      // already held in x and y.
      if (t > 1) {
        x = lastX;
        y = lastY;
      } else if (t > 0) {
        x += dx * t;
        y += dy * t;
      }
    }

    dx = pointX - x;
    dy = pointY - y;
    return dx * dx + dy * dy;
  }

}
