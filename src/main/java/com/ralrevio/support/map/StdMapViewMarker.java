/*
 * Pairs a marker id with the MarkerOptions that describe it and, once set, the live Marker.
 * Position changes go to both, and reads prefer the live Marker. After setWanted(false),
 * setLocation refuses to move it.
 */
package com.ralrevio.support.map;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.ralrevio.common.log.Log;

/**
 * Convenience type for gluing together a marker id & MarkerOptions & Marker.
 */
/* pkg */ class StdMapViewMarker {

    private static final String TAG = "StdMapViewMarker";

    @NonNull
    private final MarkerOptions mMarkerOptions;

    /**
     * Null until setMarker is called; while it is null, position reads fall back to the options.
     */
    @Nullable
    private Marker mMarker = null;

    @NonNull
    private final String mMarkerId;

    @NonNull
    private String mTag;

    private boolean mWanted = true;

    /* package */ StdMapViewMarker(@NonNull String markerId, @NonNull MarkerOptions markerOptions) {
        this.mMarkerId = markerId;
        this.mMarkerOptions = markerOptions;
        // Per-marker log tag, so messages name the marker id.
        mTag = TAG + "-" + markerId;
    }

    @Nullable
    public Marker getMarker() {
        return mMarker;
    }

    public void setMarker(Marker marker) {
        this.mMarker = marker;
    }

    @NonNull
    public String getMarkerId() {
        return mMarkerId;
    }

    @NonNull
    public MarkerOptions getMarkerOptions() {
        return mMarkerOptions;
    }

    public boolean isWanted() {
        return mWanted;
    }

    public void setWanted(boolean wanted) {
        this.mWanted = wanted;
    }

    public void setIcon(@NonNull Icon icon) {
        // Only the options change; a Marker that already exists keeps its icon.
        mMarkerOptions.setIcon(icon);
    }

    /**
     * Set the location of this StdMapViewMarker.<br>
     * @param latLng latlng of where the StdMapViewMarker should be.
     * @return true if the Marker has yet to be created, false if it already existed or the marker is unwanted.
     */
    public boolean setLocation(@NonNull LatLng latLng) {
        if (!mWanted) {
            Log.e(mTag, "setLocation called on unwanted marker");
            return false;
        }

        // The options are updated even when a live Marker exists, so the stored position stays
        // current.
        mMarkerOptions.setPosition(latLng);

        if (mMarker == null) {
            // true tells the caller that the Marker still has to be created from these options.
            return true;
        } else {
            mMarker.setPosition(latLng);
            return false;
        }
    }

    @Override
    public String toString() {
        return TAG + " [" + mMarkerId + " " + getPosition() + "]";
    }

    @Nullable
    LatLng getPosition() {
        if (mMarker != null) {
            return mMarker.getPosition();
        } else {
            return mMarkerOptions.getPosition();
        }
    }

    boolean isSamePosition(@NonNull StdMapViewMarker rhs) {
        LatLng lhsPos = getPosition();
        LatLng rhsPos = rhs.getPosition();

        // False when this marker has no position, even if the other has none either.
        return lhsPos != null && lhsPos.equals(rhsPos);
    }
}
