/*
 * Exposes indexed x and y coordinates that Simplify2D reads for distances.
 */
package com.ralrevio.support.filter.simplifylib;

public interface DataSource2D extends DataSource{

  public double getX(int i);
  public double getY(int i);
  
}
