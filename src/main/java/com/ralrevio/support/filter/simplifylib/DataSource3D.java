/*
 * Adds an indexed z coordinate so Simplify3D measures distances in three dimensions.
 */
package com.ralrevio.support.filter.simplifylib;

public interface DataSource3D extends DataSource2D{

  public double getZ(int i);
}
