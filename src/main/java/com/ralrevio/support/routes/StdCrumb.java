/*
 * Represents one route point as a GeoLocation plus an optional distance, with a separate flag
 * deciding whether the location's elevation counts. The elevation readers consult that flag rather
 * than the GeoLocation, and setElevationM replaces the location instead of changing it.
 */
package com.ralrevio.support.routes;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.GeoLocation;

public class StdCrumb {

    @NonNull
    private GeoLocation mGeoLocation;

    private boolean mHasElevationM;

    /**
     * This stays null until it is set by the four-argument constructor or by setDistanceM.
     */
    private Double mDistanceM;

    public StdCrumb(double latDeg, double lonDeg) {
        mGeoLocation = new GeoLocation(latDeg, lonDeg);
        mHasElevationM = false;
    }

    public StdCrumb(double latDeg, double lonDeg, double elevM) {
        mGeoLocation = new GeoLocation(latDeg, lonDeg, elevM);
        mHasElevationM = true;
    }

    public StdCrumb(double latDeg, double lonDeg, double elevM, double distanceM) {
        mGeoLocation = new GeoLocation(latDeg, lonDeg, elevM);
        mHasElevationM = true;
        mDistanceM = distanceM;
    }

    public StdCrumb(@NonNull GeoLocation geoLocation, boolean hasElevation) {
        mGeoLocation = geoLocation;
        mHasElevationM = hasElevation;
    }

    public double getDistanceM(int defaultDistanceM) {
        // When no distance was set, the method falls back to the int default widened to double:
        // with nothing stored and 25 passed, the result is 25.0.
        return (mDistanceM != null) ? mDistanceM : defaultDistanceM;
    }

    @Nullable
    public Double getElevationM() {
        return mHasElevationM ? mGeoLocation.getElevM() : null;
    }

    public boolean hasElevation() {
        return mHasElevationM;
    }

    @SuppressWarnings("UnusedReturnValue")
    public @NonNull StdCrumb setElevationM(double elevationM) {
        // A new GeoLocation is built that keeps the latitude and longitude, so a GeoLocation
        // returned earlier by getGeoLocation is not the one that receives the new elevation.
        mGeoLocation = new GeoLocation(mGeoLocation.getLatDeg(), mGeoLocation.getLonDeg(), elevationM);
        mHasElevationM = true;
        return this;
    }

    public double getElevationM(double defaultElevationM) {
        return mHasElevationM ? mGeoLocation.getElevM() : defaultElevationM;
    }

    @NonNull
    public GeoLocation getGeoLocation() {
        return mGeoLocation;
    }

    public double getLatDeg() {
        return mGeoLocation.getLatDeg();
    }

    public double getLonDeg() {
        return mGeoLocation.getLonDeg();
    }

    public void setDistanceM(double distanceM) {
        mDistanceM = distanceM;
    }
}
