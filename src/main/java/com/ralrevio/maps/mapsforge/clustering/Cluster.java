/*
 * A group of clustered items with one position and its item count.
 */
package com.ralrevio.maps.mapsforge.clustering;

import java.util.Collection;

import org.mapsforge.core.model.LatLong;

public interface Cluster<T extends ClusterItem> {

    LatLong getLatLong();

    int getSize();

    Collection<T> getItems();
}
