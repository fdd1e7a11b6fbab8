/*
 * Works like Simplify2D but adds the z coordinate from a DataSource3D to both squared distances,
 * so the third axis also decides which points the simplification passes keep. Squared values are
 * enough because the passes only compare them against the squared tolerance.
 */
package com.ralrevio.support.filter.simplifylib;

public class Simplify3D extends AbstractSimplify<DataSource3D> {
  
  public Simplify3D(DataSource3D dataSource) {
    super(dataSource);
  }

  @Override
  public double getSquareDistance(int index, int otherIndex) {
    DataSource3D dataSource = getDataSource();
    double dx = dataSource.getX(index) - dataSource.getX(otherIndex);
    double dy = dataSource.getY(index) - dataSource.getY(otherIndex);
    double dz = dataSource.getZ(index) - dataSource.getZ(otherIndex);
    return dx * dx + dy * dy + dz * dz;
  }

  @Override
  public double getSquareSegmentDistance(int index, int firstIndex, int lastIndex) {
    DataSource3D dataSource = getDataSource();
    double x = dataSource.getX(firstIndex);
    double y = dataSource.getY(firstIndex);
    double z = dataSource.getZ(firstIndex);
    double lastX = dataSource.getX(lastIndex);
    double lastY = dataSource.getY(lastIndex);
    double lastZ = dataSource.getZ(lastIndex);
    double pointX = dataSource.getX(index);
    double pointY = dataSource.getY(index);
    double pointZ = dataSource.getZ(index);
    double dx = lastX - x;
    double dy = lastY - y;
    double dz = lastZ - z;
    double t;

    // A zero-length segment skips projection to avoid dividing by zero, and the distance is
    // measured to the first endpoint instead.
    if (dx != 0 || dy != 0 || dz != 0) {
      // For segment (0,0,0)-(2,2,0) and point (2,0,1), t = (4+0+0)/8 = 0.5, the closest point is
      // (1,1,0) and the squared distance is 1+1+1 = 3.
      t = ((pointX - x) * dx + (pointY - y) * dy + (pointZ - z) * dz) /
      (dx * dx + dy * dy + dz * dz);
      // Beyond the last endpoint the nearest point is that endpoint; t <= 0 keeps the first
      // endpoint.
      if (t > 1) {
         x = lastX;
         y = lastY;
         z = lastZ;

      } else if (t > 0) {
        x += dx * t;
        y += dy * t;
        z += dz * t;
      }
    }

    dx = pointX - x;
    dy = pointY - y;
    dz = pointZ - z;
    return dx * dx + dy * dy + dz * dz;
  }
}
