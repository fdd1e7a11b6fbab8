package com.jalsalix.plus.nikefuelengine.energy;

import com.jalsalix.plus.nikefuelengine.SampleMetricsForInterval;

/**
 * A node of the segment tree built by SegmentTree.  A leaf represents an
 * elementary interval, and each internal node represents the union of the
 * elementary intervals of its leaves.
 * 
 * @see SegmentTree
 */
class SegmentNode extends SampleMetricsForInterval.Builder {
    /** Start time for the node's interval. */
    final long startTime2;
    /** End time for the node's interval. */
    final long endTime2;
    /** Node's children. */
	final SegmentNode left, right;
	/** Used to find an interval in the original array, if leaf. */
	final int index;
    /**
     * The node keeps its own times in startTime2 and endTime2; the inherited builder times stay at
     * -1. The index is -1 for internal nodes, and a position in SegmentTree's builders list for
     * leaves.
     */
    public SegmentNode(long startTime2, long endTime2, SegmentNode left, SegmentNode right, int index) {
        this.startTime2 = startTime2;
        this.endTime2 = endTime2;
        this.left = left;
        this.right = right;
        this.index = index;
    }
    // For debugging.
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        appendTree(buffer, 0);
        return buffer.toString();
    }
    // For debugging.
    private void appendTree(StringBuilder buffer, int level) {
    	// Walks the right spine in a loop and recurses only into left children, so the recursion
    	// depth stays within the tree height. A node with no left child is a leaf, and its right
    	// child is expected to be null too.
    	SegmentNode currentNode = this;
        while (true) {
        for (int i = 0; i < level; i++) {
                buffer.append("  ");
            }
        if (currentNode.left == null) { // leaf
                assert (currentNode.right == null);
                buffer.append("leaf: " + currentNode.startTime2 + " to " + currentNode.endTime2);
            } else {
                buffer.append("node: " + currentNode.startTime2 + " to " + currentNode.endTime2);
            }
        buffer.append('\n');
        if (currentNode.left == null) {
            break;
            }
        assert (currentNode.right != null);
        level++;
        currentNode.left.appendTree(buffer, level);
        currentNode = currentNode.right;
        }
    }
}
