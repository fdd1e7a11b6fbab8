/*
 * Contract for a clustering strategy that holds a changeable set of items and groups them into
 * clusters for a given zoom level.
 */
package com.ralrevio.maps.mapsforge.clustering.algo;

import com.ralrevio.maps.mapsforge.clustering.Cluster;
import com.ralrevio.maps.mapsforge.clustering.ClusterItem;

import java.util.Collection;
import java.util.Set;

public interface Algorithm<T extends ClusterItem> {
    void addItem(T item);

    void addItems(Collection<T> items);

    void clearItems();

    void removeItem(T item);

    Set<? extends Cluster<T>> getClusters(double zoomLevel);

    Collection<T> getItems();
}
