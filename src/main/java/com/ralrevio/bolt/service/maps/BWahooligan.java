/*
 * Tracks one clustered map item by a fixed id and name plus a time and location that change
 * together through update, with getters sharing the object's monitor; getLatLong turns the current
 * location into a mapsforge point for clustering.
 */
package com.ralrevio.bolt.service.maps;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.GeoLocation;
import com.ralrevio.maps.mapsforge.clustering.ClusterItem;

import org.mapsforge.core.model.LatLong;

public class BWahooligan implements ClusterItem {

    private final int id;

    @NonNull
    private final String name;

    private long timeMs;

    /**
     * Holds GeoLocation(0,0) until update is first called.
     */
    @NonNull
    private GeoLocation location = new GeoLocation(0,0);

    public BWahooligan(int id,
                       @NonNull String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Uses the same monitor as the getters, so each read sees a finished update.
     */
    public synchronized void update(long timeMs,
                                    @NonNull GeoLocation location) {
        this.timeMs = timeMs;
        this.location = location;
    }

    public int getId() {
        return id;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    public synchronized GeoLocation getLocation() {
        return location;
    }

    public synchronized long getTimeMs() {
        return timeMs;
    }

    @NonNull
    @Override
    public synchronized LatLong getLatLong() {
        // Built fresh from the current location on each call, so it does not follow later updates.
        return new LatLong(location.getLatDeg(), location.getLonDeg());
    }
}
