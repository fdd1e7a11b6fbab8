package com.ralrevio.support.filter.simplifylib;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class BitSetUtil {

  /**
   * Utility to create a new sub array from the source array by sampling with
   * the providing bitset of where the bits that are set represent the indices
   * to take.
   * 
   * @param source the array to sample from
   * @param target the array used to hold or type the result
   * @param bitSet the indices to take
   * @return the sampled elements
   */
  public static <E> E[] subArrary(final E[] source, E[] target, final BitSet bitSet) {
    // Set bits are visited in ascending order, so the output keeps source order. A set bit at or
    // past source.length throws.
    List<E> result = new ArrayList<E>(bitSet.cardinality());

    int index = 0;
    // Iterate through all the true bit
    while ((index = bitSet.nextSetBit(index)) >= 0) {
      result.add(source[index]);
      // Step past the current bit, or nextSetBit would return it again forever.
      index++;
    }

    target = result.toArray(target);
    return target;
  }

}
