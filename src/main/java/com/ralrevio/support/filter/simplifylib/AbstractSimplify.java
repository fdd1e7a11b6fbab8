package com.ralrevio.support.filter.simplifylib;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Marks which points of the data source survive simplification. All distances are squared, so no
 * square roots are taken.
 */
abstract class AbstractSimplify<T extends DataSource> {

  private final T mDataSource;
  
  protected AbstractSimplify(T dataSource) {
    mDataSource = dataSource;
  }
  
  protected T getDataSource() {
    return mDataSource;
  }
  
  /**
   * Squared distance between point data source at index, and point data source at otherIndex
   * 
   * @param index of point data source
   * @param otherIndex of other point data source
   * @return squared distance between the point at index and the point at otherIndex in the data source
   */
  abstract public double getSquareDistance(int index, int otherIndex);
  
  /**
   * Square segment distance. Square distance between point data source at index,
   * and corresponding point projected on the line segment between points in data source 
   * at firstIndex and lastIndex.
   * 
   * @param index of point data source
   * @param firstIndex of first point data source
   * @param lastIndex of last point data source
   * @return square distance between the point at index in the data source and the corresponding point
   * projected on the segment between the firstIndex and lastIndex points in the data source
   */
  abstract public double getSquareSegmentDistance(int index, int firstIndex, int lastIndex);

  /**
   * Simplification using Radial Distance and Douglas-Peucker algorithms
   * @param tolerance the distance tolerance
   * @param highestQuality when true the Radial Distance pass is skipped
   * 
   * @return simplified data
   */
  public BitSet simplify(double tolerance, boolean highestQuality) {
    return simplify(null, tolerance, highestQuality);
  }

  /**
   * A non-null simplifiedBitSet limits the candidates to its set bits; null means every point. The
   * tolerance is squared once (3 becomes 9) to match the squared distances. The radial pass output
   * then becomes the filter for the Douglas-Peucker pass.
   */
  public BitSet simplify(BitSet simplifiedBitSet, double tolerance, boolean highestQuality) {
    double sqTolerance = tolerance * tolerance;
    if (!highestQuality) {
      simplifiedBitSet = simplifySetRadialDistance(simplifiedBitSet, sqTolerance);
    }
    simplifiedBitSet = simplifySetDouglasPeucker(simplifiedBitSet, sqTolerance);
    return simplifiedBitSet;
  }
  
  @SuppressWarnings("all")
  BitSet simplifySetRadialDistance(BitSet simplifiedBitSet, double sqTolerance) {
    // Try to complete in one pass without recursion
    int size = mDataSource.size();
    
    BitSet simplified = new BitSet(size);
    int prevIndex = 0;
    simplified.set(0);
    int index = 1;

    while(index < size) {
      
      if (simplifiedBitSet == null || simplifiedBitSet.get(index)) {
        // Each point is measured against the last kept point, not its neighbour, so a slow drift
        // still gets a point kept.
        if (getSquareDistance(index, prevIndex) > sqTolerance) {
          simplified.set(index);
          prevIndex = index;
        }
      }
      
      index++;
    }
    
    if (prevIndex !=  index) {
      simplified.set(index);
    }
    return simplified;
  }
  
  BitSet simplifySetDouglasPeucker(BitSet simplifiedBitSet, double sqTolerance){
    // Try to complete in one pass without recursion
    int size = mDataSource.size();
    BitSet simplified = new BitSet(size);
    simplified.set(0);
    // Needs at least one point: with an empty source, size - 1 is -1 and BitSet.set throws. Both
    // ends are always kept, whatever the filter says.
    simplified.set(size-1);
    
    // An explicit stack of ranges replaces recursion, so long inputs cannot overflow the call
    // stack.
    List<Range> stack = new ArrayList<Range>();
    stack.add(new Range(0, size - 1));
    while (!stack.isEmpty()){
      Range range = stack.remove(stack.size()-1);
      double maxDistance = 0.0;
      int maxIndex  = -1;
      
      for (int index = range.first + 1; index < range.last; index++) {
        if (simplifiedBitSet == null || simplifiedBitSet.get(index)) {
          double distance = getSquareSegmentDistance(index, range.first, range.last);
          // The strict comparison keeps the first of several equally distant points.
          if (distance > maxDistance) {
            maxIndex = index;
            maxDistance = distance;
          }
        }
      }
      
      // sqTolerance is a square and never negative, so maxIndex is only used here after a
      // candidate has set it. A point exactly at the tolerance is dropped.
      if (maxDistance > sqTolerance){
        simplified.set(maxIndex);
        stack.add(new Range(range.first, maxIndex));
        stack.add(new Range(maxIndex, range.last));
      }
    }
    
    return simplified;
  }
  
  /**
   * Inclusive index pair whose two endpoints are already kept.
   */
  private static class Range {
    int first;
    int last;
    private Range(int first, int last) {
      this.first = first;
      this.last = last;
    }
  }
  
}
