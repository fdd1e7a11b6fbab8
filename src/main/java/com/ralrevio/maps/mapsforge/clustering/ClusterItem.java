/*
 * An item to be clustered, whose position may be null.
 */
package com.ralrevio.maps.mapsforge.clustering;

import android.support.annotation.Nullable;

import org.mapsforge.core.model.LatLong;

public interface ClusterItem {
    @Nullable
    LatLong getLatLong();
}
