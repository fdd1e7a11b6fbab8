/*
 * Stores doubles in insertion order and drops the oldest once the size cap is reached. Sorted
 * statistics work on a copy, so the stored order is untouched. The trimmed forms first require a
 * minimum count, then remove a given number of the smallest and largest entries. A list that is
 * empty or too short gives null rather than a number.
 */
package com.ralrevio.connector.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Collects a list of values
// Allows selection of a median value and the mean of these values
public class ValueList {

    private final List<Double> mValues = new ArrayList<>();
    private final int mMaxSize;

    public ValueList(int maxSize) {
        mMaxSize = maxSize;
    }

    public ValueList() {
        mMaxSize = Integer.MAX_VALUE;
    }

    public void add(double value) {
        // Evicts from the front until there is room. For example, with a cap of 3 holding 1, 2, 3,
        // adding 4 leaves 2, 3, 4.
        while ((mValues.size() + 1) > mMaxSize) {
            mValues.remove(0);
        }
        mValues.add(value);
    }

    public void clear() {
        mValues.clear();
    }

    public int size() {
        return mValues.size();
    }

    /**
     * Mean over all stored values; null, not NaN, when the list is empty.
     */
    public Double getMean() {
        final int size = mValues.size();
        if (size > 0) {
            double total = 0;
            for (double val : mValues) {
                total += val;
            }
            return total / size;
        }
        return null;
    }

    public Double getMean(int minSize, int trimLowest, int trimLargest) {
        final List<Double> values = sortSmallestToLargest(minSize, trimLowest, trimLargest);
        if (values != null) {
            double total = 0;
            for (double val : values) {
                total += val;
            }
            return total / values.size();
        }
        return null;
    }

    /**
     * Applies the trimmed mean to only the newest minSize values. For example, minSize 5 on 8
     * values uses the last five.
     */
    public Double getMeanTail(int minSize, int trimLowest, int trimLargest) {
        if (minSize > mValues.size()) {
            return null;
        }
        final int size = mValues.size();
        final ValueList tail = getSubList(size - minSize, size);
        if (tail != null) {
            return tail.getMean(minSize, trimLowest, trimLargest);
        }
        return null;
    }

    public Double getMedian() {
        return getMedian(1, 0, 0);
    }

    /**
     * The index is size/2 rounded down. An odd count gives the true middle and an even count gives
     * the upper of the two middle values, so 1, 2, 3, 4 gives 3.
     */
    public Double getMedian(int minSize, int trimLowest, int trimLargest) {
        final List<Double> values = sortSmallestToLargest(minSize, trimLowest, trimLargest);

        if (values != null) {
            final int medianIndex = (int) Math.floor(values.size() / 2.0);
            return values.get(medianIndex);
        }

        return null;
    }

    public ValueList getSubList(int fromInclusive, int toExclusive) {
        if (toExclusive > mValues.size()) {
            return null;
        }

        final ValueList subList = new ValueList(toExclusive - fromInclusive);

        for (int i = fromInclusive; i < toExclusive; i++) {
            subList.add(mValues.get(i));
        }

        return subList;
    }

    // *****************************************************************
    // SORT METHODS

    public List<Double> sortSmallestToLargest() {
        final List<Double> values = new ArrayList<>(mValues);
        Collections.sort(values);
        return values;
    }

    public List<Double> sortSmallestToLargest(int minSize, int trimLowest, int trimLargest) {
        // The argument check runs before the size check, so bad trim counts throw even when the
        // list is too short. Keeping the trims below minSize leaves at least one value after
        // trimming.
        if ((trimLowest + trimLargest) >= minSize) {
            throw new IllegalArgumentException("sortSmallestToLargest nonsense arguments (trimLowest + trimLargest) is bigger than minSize");
        }

        if (mValues.size() < minSize) {
            return null;
        }

        final List<Double> values = sortSmallestToLargest();

        for (int i = 0; i < trimLowest; i++) {
            // trim lowest values
            values.remove(0);
        }

        for (int i = 0; i < trimLargest; i++) {
            // remove trimLargest values to exclude possible outliers
            values.remove(values.size() - 1);
        }
        return values;
    }

}
