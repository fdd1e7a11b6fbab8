/*
 * Collects items behind a center that is fixed at construction. Adding or removing items never
 * moves it, which is how QuadTreeAlgorithm places each cluster at the position of the item that
 * started it.
 */
package com.ralrevio.maps.mapsforge.clustering.algo;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.maps.mapsforge.clustering.Cluster;
import com.ralrevio.maps.mapsforge.clustering.ClusterItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.mapsforge.core.model.LatLong;

/**
 * A cluster shown at a fixed position, whatever the positions of the items added to it.
 */
public class StaticCluster<T extends ClusterItem> implements Cluster<T> {

    @Nullable
    private final LatLong mCenter;

    @NonNull
    private final List<T> mItems = new ArrayList<>();

    /**
     * @param center may be null for an item that has no position yet (see ClusterItem)
     */
    public StaticCluster(@Nullable LatLong center) {
        mCenter = center;
    }

    public boolean add(@NonNull T item) {
        // Duplicates are allowed: adding the same item twice counts it twice in getSize.
        return mItems.add(item);
    }

    public boolean remove(@NonNull T item) {
        // Removes only the first equal entry and reports whether one was found.
        return mItems.remove(item);
    }

    @Override
    @Nullable
    public LatLong getLatLong() {
        return mCenter;
    }

    @Override
    public int getSize() {
        return mItems.size();
    }

    @Override
    @NonNull
    public Collection<T> getItems() {
        // Returns the live list, not a copy, so changes made through it change the cluster and its
        // size.
        return mItems;
    }

    @Override
    public String toString() {
        return "StaticCluster [center=" + mCenter + " items=" + mItems.size() + "]";
    }
}
