/*
 * Supplies the point count that AbstractSimplify uses to bound every scan.
 */
package com.ralrevio.support.filter.simplifylib;

interface DataSource {
  public int size();
}
