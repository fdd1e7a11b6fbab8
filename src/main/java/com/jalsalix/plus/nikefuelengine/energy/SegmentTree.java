package com.jalsalix.plus.nikefuelengine.energy;

import com.jalsalix.plus.nikefuelengine.SampleMetricsForInterval;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * An instance of the class SegmentTree can return the set of intervals
 * that a given interval q overlaps.
 * 
 */
public final class SegmentTree {
    /**
     * Held by reference and read again in getIntervals.
     */
    private SampleMetricsForInterval[] intervals;
    /** An array to hold our generated intervals. */
    private List<SampleMetricsForInterval.Builder> builders;
    /**
     * Creates the elementary intervals of a segment tree over the given
     * intervals.  The elementary intervals are always built over the
     * range [0, Long.MAX_VALUE]; the given start and end times are not used.
     * 
     * @param intervals an array of sample metrics.
     * @param minSampleStartTime not used.
     * @param maxSampleEndTime not used.
     */
    public SegmentTree(SampleMetricsForInterval[] intervals,
    				   long minSampleStartTime,
    				   long maxSampleEndTime) {
    	this.intervals = intervals;
    	// The boundaries are always 0 and Long.MAX_VALUE, so samples with negative start times are
    	// skipped.
    	buildElementaryIntervals(intervals, 0L, Long.MAX_VALUE);
    }
    /**
     * Builds builders from all the start and end times of the
     * intervals.
     * 
     * @param intervals an array of sample metrics intervals.
     * @param minSampleStartTime intervals starting before this are ignored.
     * @param maxSampleEndTime intervals ending after this are ignored.
     */
    private void buildElementaryIntervals(SampleMetricsForInterval[] intervals,
    									  long minSampleStartTime,
    									  long maxSampleEndTime) {
        // Bit 1 marks a start time, bit 2 marks an end time.
        Map<Long, Integer> times = new HashMap<Long, Integer>();
        // Sentinel boundaries make the elementary intervals cover the whole range, including gaps
        // before, between and after samples.
        times.put(minSampleStartTime, 1);
        times.put(maxSampleEndTime, 2);
        for (SampleMetricsForInterval i : intervals) {
            // Skipped samples add no boundaries.
            if (isOutside(minSampleStartTime, maxSampleEndTime, i)) {
            	continue;
            }
            Integer st = times.get(i.startTime);
            if (st == null) {
                times.put(i.startTime, 1);
            } else {
                // OR merges the flags, so a time where one sample starts and another ends gets
                // flag 3.
                times.put(i.startTime, st | 1);
            }
            Integer et = times.get(i.endTime);
            if (et == null) {
                times.put(i.endTime, 2);
            } else {
                times.put(i.endTime, et | 2);
            }
        }
        List<Long> orderedTimes = new ArrayList<Long>(times.keySet());
        Collections.sort(orderedTimes);
        builders = new ArrayList<SampleMetricsForInterval.Builder>();
        long last = orderedTimes.get(0);
        int flag = times.get(last);
        if (flag == 3) {
            builders.add(SampleMetricsForInterval.builder().startTime(last).endTime(last));
        }
        // Each boundary closes an elementary interval that began at the previous one, and
        // neighbours share endpoints. For samples [10,20] and [15,30], the sorted times are 0, 10,
        // 15, 20, 30, MAX, giving [0,10], [10,15], [15,20], [20,30] and [30,MAX].
        for (int i = 1; i < orderedTimes.size(); ++i) {
            long t = orderedTimes.get(i);
            flag = times.get(t);
            if (flag == 3) {
                builders.add(SampleMetricsForInterval.builder().startTime(last).endTime(t));
            } else if (flag == 1) {
                if (t > last) {
                    builders.add(SampleMetricsForInterval.builder().startTime(last).endTime(t));
                }
            } else {
                assert(flag == 2);
                builders.add(SampleMetricsForInterval.builder().startTime(last).endTime(t));
            }
            last = t;
        }
    }
    private static boolean isOutside(long minSampleStartTime,
    								 long maxSampleEndTime,
    								 SampleMetricsForInterval i) {
    	// Uses the same validity rule as FuelCalculator, plus the range limits.
    	return (FuelCalculator.isInvalidInterval(i)) ||
    	   	   (i.startTime < minSampleStartTime) ||
 	   		   (i.endTime > maxSampleEndTime);
    }
    /**
     * Constructs a balanced tree bottom-up from the elementary intervals
     * (assuming they are already sorted).
     * 
     * @param numSmallestIntervals number of elementary intervals.
     * @return the root of the tree.
     */
    private SegmentNode buildTree(int numSmallestIntervals) {
    	// With no valid samples, builders holds only [0, Long.MAX_VALUE], and the tree is this
    	// single leaf.
    	if (numSmallestIntervals == 1) {
    		return new SegmentNode(builders.get(0).getStartTime(),
    							   builders.get(0).getEndTime(),
    							   null,
    							   null,
    							   0);
    	}
    	int h;
    	int first = 1;
    	// First thing is to figure out how many leaves are in the tree,
    	// in order to allocate the proper amount of storage in our arrays.
    	// The mathematical requirement is that the number of leaves must
    	// be the smallest power of 2 that is greater than or equal to
    	// leaves. The height of the tree is one plus the base 2 logarithm
    	// of number of leaves, and is calculated as follows:
    	int heightMinus1 = 0;
    	// first becomes the smallest power of two that is at least the leaf count; for 5 leaves,
    	// first is 8 and heightMinus1 is 3.
    	while (first < numSmallestIntervals) {
    		first = first << 1;
    		heightMinus1++;
    	}
    	// Allocate the arrays to hold the tree
    	// (java initializes all Nodes to null)
		final SegmentNode[] tree = new SegmentNode[first];
		// This many leaves sit one level lower than the rest. For 5 leaves, level is 2: leaves 0
		// and 1 pair up at tree[0], leaves 2 to 4 fill tree[1..3], and the array then holds first
		// / 2 = 4 nodes.
		final int level = (numSmallestIntervals * 2) - first;
		// Initiallize the first level which is just the leaves
		for (int i = 0; i < level; i++) {
			tree[i] = new SegmentNode(builders.get(i).getStartTime(),
									  builders.get(i).getEndTime(),
									  null,
									  null,
									  i);
		}
		// Initialize the second level which has internal nodes 
		// (that do not represent elementary intervals), but have children
		// who are leaves (and are elementary intervals)
		for (int i = 0; i < level / 2; i++) {
			// Writing tree[i] after reading tree[2i] and tree[2i+1] is safe because later reads
			// use higher indices.
			final SegmentNode leftC = tree[i * 2];
			final SegmentNode rightC = tree[(i * 2) + 1];
			tree[i] = new SegmentNode(leftC.startTime2,
							rightC.endTime2,
							leftC,
							rightC,
							-1);
		}
		int offset = level / 2;
		// Initialize the leaves in the top level
		for (int i = level; i < numSmallestIntervals; i++) {
			tree[offset] = new SegmentNode(builders.get(i).getStartTime(),
										   builders.get(i).getEndTime(),
										   null,
										   null,
										   i);
			offset++;
		}

		// Continue the children-in-subsequent-level construct for rest
		// of the elements
		h = heightMinus1 - 2;
		first = first / 4;
		while (h >= 0) {
			for (int i = 0; i < first; i++) {
				final SegmentNode leftC = tree[i * 2];
				final SegmentNode rightC = tree[(i * 2) + 1];
				// The endpoints of this node are the left endpoint of
				// the left child and the right endpoint of the right child.
				tree[i] = new SegmentNode(leftC.startTime2,
								rightC.endTime2,
								leftC,
								rightC,
								-1);
			}
			h--;
			first = first / 2;
		}
		// The root ends up in the first slot of the array.
		return tree[0];
    }
    /**
     * Returns the elementary intervals covered by the sample intervals,
     * each holding the highest metrics of the samples covering it.
     * 
     * @return the elementary intervals in order.
     */
    public final SampleMetricsForInterval[] getIntervals() {
 	   	int size = builders.size();
 	   	// The TreeSet orders builders by Builder.compareTo on their times, so each elementary
 	   	// interval appears once and the result is in time order.
 	   	Set<SampleMetricsForInterval.Builder> coveredBuilders = new TreeSet<SampleMetricsForInterval.Builder>();
 	   	System.currentTimeMillis();
 	   	SegmentNode root = buildTree(size);
 	   	System.currentTimeMillis();
 		for (int i = 0; i < intervals.length; i++) {
 			// Uses the same filter as buildElementaryIntervals, so every accepted sample lines up
 			// with existing boundaries.
 			if (isOutside(0, Long.MAX_VALUE, intervals[i])) {
                continue;
            }
 			applyInterval(root, i, intervals[i], coveredBuilders, false);
 		}
 		System.currentTimeMillis();
 		SampleMetricsForInterval[] result = new SampleMetricsForInterval[coveredBuilders.size()];
 		int cnt = 0;
 		for (SampleMetricsForInterval.Builder b : coveredBuilders) {
 			// Built only after every sample has been applied, so each result holds the final
 			// maxima.
 			result[cnt] = b.build();
 			cnt++;
 		}
 		System.currentTimeMillis();
 		return result;
    }
 	@SuppressWarnings("unchecked")
	private <T> void applyInterval(SegmentNode node,
 						  int intervalIndex,
						  SampleMetricsForInterval interval,
						  T t,
						  boolean isMap) {
 		while (true) {
 			if ((node.startTime2 >= interval.startTime) &&
					(node.endTime2 <= interval.endTime)) { // Query interval envelopes node interval
				// Only leaves record metrics; a covered internal node does not stop the descent.
				if (node.index >= 0) { // Is a real interval (that is not intermediate)
					SampleMetricsForInterval.Builder b = builders.get(node.index);
					// getIntervals passes false, so t is a Set of builders. With true, t maps each
					// builder to the sorted indices of the samples covering it.
					if (isMap) {
						Map<SampleMetricsForInterval.Builder, Set<Integer>> indicesByBuilder =
							(Map<SampleMetricsForInterval.Builder, Set<Integer>>) t;
						Set<Integer> indices = indicesByBuilder.get(b);
						if (indices == null) {
							indices = new TreeSet<Integer>();
							indicesByBuilder.put(b, indices);
						}
						indices.add(intervalIndex);
					} else {
						Set<SampleMetricsForInterval.Builder> coveredBuilders = (Set<SampleMetricsForInterval.Builder>) t;
				    	if (!coveredBuilders.contains(b)) {
				    		coveredBuilders.add(b);
				    	}
					}
				    // Each metric keeps the largest value among the samples covering this
				    // elementary interval. NaN values, and a heart rate of -1, are ignored.
				    if (!Double.isNaN(interval.calorieRate) &&
							    	(interval.calorieRate > b.getCalorieRate())) {
				    	b.calorieRate(interval.calorieRate);
				    }
					if (!Double.isNaN(interval.grade) &&
							(interval.grade > b.getGrade())) {
				    	b.grade(interval.grade);
				    }
					// -1 marks a heart rate that was not specified.
					if ((-1 != interval.heartRate) &&
							(interval.heartRate > b.getHeartRate())) {
				    	b.heartRate(interval.heartRate);
				    }
					if (!Double.isNaN(interval.mets) &&
							(interval.mets > b.getMets())) {
				    	b.mets(interval.mets);
				    }
					if (!Double.isNaN(interval.speed) &&
							(interval.speed > b.getSpeed())) {
				    	b.speed(interval.speed);
				    }
					if (!Double.isNaN(interval.vo2) &&
							(interval.vo2 > b.getVo2())) {
				    	b.vo2(interval.vo2);
				    }
					if (!Double.isNaN(interval.watts) &&
							(interval.watts > b.getWatts())) {
				    	b.watts(interval.watts);
				    }
				}
			}
 			// The left child is handled by recursion; the right child replaces node so the loop
 			// continues without another stack frame.
 			final SegmentNode left = node.left;
 			if (left != null &&
 					(left.startTime2 <= interval.endTime &&
 					 left.endTime2 >= interval.startTime)) {
 				applyInterval(left, intervalIndex, interval, t, isMap);
 			}
 			final SegmentNode right = node.right;
 			if (right == null) return;
 			if (right.endTime2 < interval.startTime || // edge case
 					right.startTime2 > interval.endTime) {
 				return;
 			}
 			node = right;
 		}
	}
}
