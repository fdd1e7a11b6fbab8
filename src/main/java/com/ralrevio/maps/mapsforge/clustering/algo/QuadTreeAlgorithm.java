/*
 * Keeps every item in an insertion-ordered set and, for items with a position, also in a quad tree
 * of world coordinates; one lock on the tree guards both. getClusters walks the set in order, asks
 * the tree for the items inside a square around each unvisited item, and uses that item's position
 * as the cluster center. An item found by several squares stays with the cluster whose center is
 * nearest by squared distance. When an item moves, it leaves its earlier cluster, and that cluster
 * is dropped if it becomes empty. The result therefore depends on the order in which items were
 * added.
 */
package com.ralrevio.maps.mapsforge.clustering.algo;

import android.support.annotation.NonNull;

import com.ralrevio.maps.mapsforge.clustering.Cluster;
import com.ralrevio.maps.mapsforge.clustering.ClusterItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.util.MercatorProjection;

/**
 * Distance based clustering. Items are kept in a point quad tree over the Mercator world at zoom
 * 0 (256 x 256 units). For a zoom level, each item not yet taken starts a cluster at its own
 * position and takes every item within MAX_DISTANCE_PX screen pixels of it (a square search). An
 * item in reach of several clusters stays with the nearest one. Items without a position are kept
 * but never clustered.
 */
public class QuadTreeAlgorithm<T extends ClusterItem> implements Algorithm<T> {

    /**
     * Side of the search square, in screen pixels at the requested zoom.
     */
    static final int MAX_DISTANCE_PX = 100;

    private static final int WORLD_SIZE = 256;

    @NonNull
    private final Collection<QuadItem<T>> mItems = new LinkedHashSet<>();

    @NonNull
    private final PointQuadTree<QuadItem<T>> mQuadTree = new PointQuadTree<>(0, WORLD_SIZE, 0, WORLD_SIZE);

    @Override
    public void addItem(T item) {
        final QuadItem<T> quadItem = new QuadItem<>(item);
        // The tree's monitor guards both mItems and the tree, so no reader sees one updated
        // without the other.
        synchronized (mQuadTree) {
            mItems.add(quadItem);
            if (quadItem.hasPoint) {
                mQuadTree.add(quadItem);
            }
        }
    }

    @Override
    public void addItems(Collection<T> items) {
        // Takes the lock once per item, so another thread can see the collection partway through a
        // batch.
        for (T item : items) {
            addItem(item);
        }
    }

    @Override
    public void clearItems() {
        synchronized (mQuadTree) {
            mItems.clear();
            mQuadTree.clear();
        }
    }

    @Override
    public void removeItem(T item) {
        synchronized (mQuadTree) {
            for (QuadItem<T> quadItem : mItems) {
                // Matches by reference and stops at the first wrapper found, so an item added
                // twice needs two removals. Returning straight after the removal also ends the
                // iteration before the iterator is used again.
                if (quadItem.item == item) {
                    mItems.remove(quadItem);
                    if (quadItem.hasPoint) {
                        // The tree finds the leaf from the stored x and y, the same values used at
                        // insertion, so it reaches the node that holds the item.
                        mQuadTree.remove(quadItem);
                    }
                    return;
                }
            }
        }
    }

    @Override
    public Set<? extends Cluster<T>> getClusters(double zoomLevel) {
        // The cast truncates the zoom: a zoom of 10.7 is clustered as 10.
        final int discreteZoom = (int) zoomLevel;
        // At zoom z the world is 256 * 2^z pixels wide, so 100 screen pixels are 100 / 2^z world
        // units; at zoom 10 that is about 0.0977 units.
        final double span = MAX_DISTANCE_PX / Math.pow(2, discreteZoom);

        final Set<QuadItem<T>> visited = new HashSet<>();
        final Set<StaticCluster<T>> results = new LinkedHashSet<>();
        final Map<QuadItem<T>, Double> distanceToCluster = new HashMap<>();
        final Map<QuadItem<T>, StaticCluster<T>> itemToCluster = new HashMap<>();

        synchronized (mQuadTree) {
            for (QuadItem<T> candidate : mItems) {
                // Visited items are skipped only as cluster centers; the loop below can still pull
                // them into a later cluster.
                if (!candidate.hasPoint || visited.contains(candidate)) {
                    continue;
                }

                final double half = span / 2;
                // The square reaches half the span to each side, so the candidate's own point sits
                // at its center.
                final List<QuadItem<T>> clusterItems = mQuadTree.search(candidate.x - half, candidate.x + half,
                        candidate.y - half, candidate.y + half);

                if (clusterItems.size() == 1) {
                    // Alone in reach: a cluster of one at the item's position.
                    final StaticCluster<T> single = new StaticCluster<>(candidate.item.getLatLong());
                    single.add(candidate.item);
                    results.add(single);
                    visited.add(candidate);
                    // A distance of 0 means no later cluster can take this item, because the check
                    // below keeps an item whenever its stored distance is less than or equal to
                    // the new one.
                    distanceToCluster.put(candidate, 0d);
                    itemToCluster.put(candidate, single);
                    continue;
                }

                final StaticCluster<T> cluster = new StaticCluster<>(candidate.item.getLatLong());
                results.add(cluster);

                for (QuadItem<T> clusterItem : clusterItems) {
                    final Double existingDistance = distanceToCluster.get(clusterItem);
                    final double dx = clusterItem.x - candidate.x;
                    final double dy = clusterItem.y - candidate.y;
                    // Squared distance in world units; comparing squares gives the same order as
                    // comparing distances, without a square root.
                    final double distance = dx * dx + dy * dy;
                    if (existingDistance != null) {
                        // Already taken by a cluster at least as near: it stays there.
                        if (existingDistance <= distance) {
                            continue;
                        }
                        // Nearer to this cluster: moved out of the old one.
                        final StaticCluster<T> oldCluster = itemToCluster.get(clusterItem);
                        oldCluster.remove(clusterItem.item);
                        if (oldCluster.getSize() == 0) {
                            // Dropped so that moving items does not leave empty clusters behind.
                            results.remove(oldCluster);
                        }
                    }
                    distanceToCluster.put(clusterItem, distance);
                    cluster.add(clusterItem.item);
                    itemToCluster.put(clusterItem, cluster);
                }
                // Every item found is marked, including those that stayed in an earlier cluster,
                // so none of them starts a cluster of its own later.
                visited.addAll(clusterItems);
            }
        }
        return results;
    }

    @Override
    public Collection<T> getItems() {
        // A copy, so callers can iterate it without holding the lock.
        final List<T> items = new ArrayList<>();
        synchronized (mQuadTree) {
            for (QuadItem<T> quadItem : mItems) {
                items.add(quadItem.item);
            }
        }
        return items;
    }

    /**
     * An item with its world position, fixed when it is added.
     */
    private static class QuadItem<T extends ClusterItem> implements PointQuadTree.Item {

        @NonNull
        final T item;

        final boolean hasPoint;

        final double x;

        final double y;

        /**
         * The projection runs once, here, so later searches and removals use the same coordinates;
         * if the item's LatLong changes later, the stored point does not follow it.
         */
        QuadItem(@NonNull T item) {
            this.item = item;
            final LatLong latLong = item.getLatLong();
            hasPoint = latLong != null;
            // Items without a position get 0,0, but hasPoint keeps them out of the tree and out of
            // clustering.
            x = hasPoint ? MercatorProjection.longitudeToPixelX(latLong.longitude, WORLD_SIZE) : 0;
            y = hasPoint ? MercatorProjection.latitudeToPixelY(latLong.latitude, WORLD_SIZE) : 0;
        }

        @Override
        public double getX() {
            return x;
        }

        @Override
        public double getY() {
            return y;
        }
    }

    /**
     * A point quad tree: a node holds up to MAX_ELEMENTS points and then splits into four.
     */
    static class PointQuadTree<I extends PointQuadTree.Item> {

        interface Item {
            double getX();

            double getY();
        }

        private static final int MAX_ELEMENTS = 50;

        /**
         * Caps splitting: a leaf at depth 40 keeps growing past MAX_ELEMENTS, so many points at
         * one position cannot cause endless splits.
         */
        private static final int MAX_DEPTH = 40;

        private final double mMinX, mMaxX, mMinY, mMaxY;

        private final double mMidX, mMidY;

        private final int mDepth;

        private List<I> mElements;

        private List<PointQuadTree<I>> mChildren;

        PointQuadTree(double minX, double maxX, double minY, double maxY) {
            this(minX, maxX, minY, maxY, 0);
        }

        private PointQuadTree(double minX, double maxX, double minY, double maxY, int depth) {
            mMinX = minX;
            mMaxX = maxX;
            mMinY = minY;
            mMaxY = maxY;
            mMidX = (minX + maxX) / 2;
            mMidY = (minY + maxY) / 2;
            mDepth = depth;
        }

        void add(@NonNull I item) {
            // A point outside the node's bounds is not stored. The bounds are inclusive, so an x
            // or y of exactly 256 still fits.
            if (contains(item.getX(), item.getY())) {
                insert(item);
            }
        }

        private void insert(@NonNull I item) {
            if (mChildren != null) {
                child(item.getX(), item.getY()).insert(item);
                return;
            }
            if (mElements == null) {
                mElements = new ArrayList<>();
            }
            mElements.add(item);
            // Example: the 51st point in a depth-0 leaf splits it, and all 51 points are shared
            // out among the four children.
            if (mElements.size() > MAX_ELEMENTS && mDepth < MAX_DEPTH) {
                split();
            }
        }

        boolean remove(@NonNull I item) {
            if (!contains(item.getX(), item.getY())) {
                return false;
            }
            if (mChildren != null) {
                return child(item.getX(), item.getY()).remove(item);
            }
            // List.remove matches by equals, which for QuadItem is identity.
            return mElements != null && mElements.remove(item);
        }

        void clear() {
            // Dropping the children discards the whole subtree; the root keeps its own list, now
            // emptied, and becomes a leaf again.
            mChildren = null;
            if (mElements != null) {
                mElements.clear();
            }
        }

        @NonNull
        List<I> search(double minX, double maxX, double minY, double maxY) {
            final List<I> results = new ArrayList<>();
            search(minX, maxX, minY, maxY, results);
            return results;
        }

        private void search(double minX, double maxX, double minY, double maxY, @NonNull List<I> results) {
            // Skips nodes the search square does not touch.
            if (maxX < mMinX || minX > mMaxX || maxY < mMinY || minY > mMaxY) {
                return;
            }
            if (mChildren != null) {
                for (PointQuadTree<I> child : mChildren) {
                    child.search(minX, maxX, minY, maxY, results);
                }
            } else if (mElements != null) {
                for (I item : mElements) {
                    // The bounds are inclusive, so a point exactly on the edge of the square is
                    // found.
                    if (item.getX() >= minX && item.getX() <= maxX && item.getY() >= minY && item.getY() <= maxY) {
                        results.add(item);
                    }
                }
            }
        }

        private boolean contains(double x, double y) {
            return x >= mMinX && x <= mMaxX && y >= mMinY && y <= mMaxY;
        }

        /**
         * Children in the order top-left, top-right, bottom-left, bottom-right.
         */
        @NonNull
        private PointQuadTree<I> child(double x, double y) {
            // Points exactly on a midline go to the right or bottom child, since only values below
            // the middle go left or top. Example: x equal to mMidX with y below mMidY gives index
            // 1.
            final int index = (y < mMidY ? 0 : 2) + (x < mMidX ? 0 : 1);
            return mChildren.get(index);
        }

        private void split() {
            mChildren = new ArrayList<>(4);
            mChildren.add(new PointQuadTree<I>(mMinX, mMidX, mMinY, mMidY, mDepth + 1));
            mChildren.add(new PointQuadTree<I>(mMidX, mMaxX, mMinY, mMidY, mDepth + 1));
            mChildren.add(new PointQuadTree<I>(mMinX, mMidX, mMidY, mMaxY, mDepth + 1));
            mChildren.add(new PointQuadTree<I>(mMidX, mMaxX, mMidY, mMaxY, mDepth + 1));
            // With mChildren already set, insert sends each saved point down to a child; mElements
            // is set to null so this node no longer holds points itself.
            final List<I> elements = mElements;
            mElements = null;
            for (I item : elements) {
                insert(item);
            }
        }
    }
}
