/*
 * Decides where the map camera points, for a subclass that supplies the map, the current location
 * and the objects on display. mIsFollowCurrentLocation holds two modes: following centres on the
 * current location, and otherwise the camera fits everything shown. Go-to clicks switch between
 * the modes, a manual scroll ends following, and updateCamera reapplies the current mode. Fitting
 * computes bounds on a background AsyncTask and applies only the newest task's result, and every
 * move goes through moveCamera.
 */
package com.ralrevio.support.map;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.ralrevio.common.avg.AvgMinMax;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;

import java.util.List;

/**
 * Convenience type for factoring out the camera oriented stuff from {@link StdMapView}.
 */
public abstract class StdMapViewCameraManager {

    private static final String TAG = "StdMapViewCameraManager";

    /**
     * The latest fit-all task; a finishing task that no longer matches this field drops its
     * result.
     */
    private AsyncTask<Void, Void, LatLngBounds> mMoveCameraTask;

    /**
     * True while the camera tracks the current location; cleared by a scroll, by choosing fit-all,
     * and whenever a fit-all task applies its bounds.
     */
    boolean mIsFollowCurrentLocation;

    /**
     * Set by the first camera move, which is never animated.
     */
    private boolean mCameraInitialised;

    StdMapViewCameraManager() {
    }

    @Nullable
    protected abstract MapboxMap getMapboxMap();

    @Nullable
    protected abstract LatLng getLocation();

    @NonNull
    protected abstract StdMapViewObjectManager getObjectManager();

    /**
     * The go-to button has been clicked.
     */
    protected void onGoToClicked(boolean currentLocationAvailable, int objectCount) {
        // A first press with a location starts tracking at the default zoom. A press while already
        // tracking, or with no location, fits all objects instead, and with no objects it does
        // nothing.
        if (currentLocationAvailable && !mIsFollowCurrentLocation) {
            Log.v(TAG,"onGoToClicked enabling camera tracking");
            mIsFollowCurrentLocation = true;
            moveCameraToCurrentLocation(0, true);
        } else if (objectCount > 0) {
            Log.v(TAG,"onGoToClicked zoom to all");
            mIsFollowCurrentLocation = false;
            moveCameraToIncludeAll(true);
        } else {
            Log.v(TAG,"onGoToClicked nothing to do");
        }
    }

    /**
     * Animate or move the map camera.
     */
    void moveCamera(@NonNull CameraUpdate cameraUpdate, boolean animate) {
        MapboxMap googleMap = getMapboxMap();
        if (googleMap == null) {
            // Reports through Logger.assert_ and skips the move while the map is unavailable.
            Logger.assert_("Call after StdMapViewParent.onMapReady()");
            return;
        }

        if (!mCameraInitialised) {
            mCameraInitialised = true; // 1st call to moveCamera must always be immediate
            animate = false;
        }

        if (animate) {
            googleMap.animateCamera(cameraUpdate);
        } else {
            googleMap.moveCamera(cameraUpdate);
        }
    }

    /**
     * The user has manually scrolled the map so stop following the current location.
     */
    void onMapScroll() {
        if (mIsFollowCurrentLocation) {
            Log.v(TAG,"onMapScroll disabling camera tracking");
            mIsFollowCurrentLocation = false;
        }
    }

    void updateCamera() {
        Log.v(TAG, "updateCamera mIsFollowCurrentLocation=" + mIsFollowCurrentLocation);
        if (mIsFollowCurrentLocation) {
            // Following moves are immediate. With no location, the camera fits all objects
            // instead, and that fit also turns following off once it completes.
            if (!moveCameraToCurrentLocation(0, false)) {
                Log.w(TAG, "updateCamera moveCameraToCurrentLocation FAILED, revert to moveCameraToIncludeAll");
                moveCameraToIncludeAll(true);
            }
        } else {
            moveCameraToIncludeAll(true);
        }
    }

    /**
     * Animate or move the map camera to currentLocation at optional zoom level.
     * Return false if move failed.
     */
    private boolean moveCameraToCurrentLocation(int zoom, boolean animate) {
        Log.v(TAG, "moveCameraToCurrentLocation", zoom);
        LatLng currentLocationLatLng = getLocation();
        if (currentLocationLatLng == null) {
            Log.e(TAG, "moveCameraToCurrentLocation no location");
            return false;
        }

        CameraUpdate newLatLngZoom;
        // A zoom below 0 keeps the current zoom, 0 means the default of 15, and a zoom above 0 is
        // used as given; both callers here pass 0.
        if (zoom < 0) {
            newLatLngZoom = CameraUpdateFactory.newLatLng(currentLocationLatLng);
        } else if (zoom == 0) {
            newLatLngZoom = CameraUpdateFactory.newLatLngZoom(currentLocationLatLng, 15f);
        } else {
            newLatLngZoom = CameraUpdateFactory.newLatLngZoom(currentLocationLatLng, zoom);
        }

        moveCamera(newLatLngZoom, animate);
        return true;
    }

    @SuppressLint("StaticFieldLeak")
    private void moveCameraToIncludeAll(final boolean animate) {
        StdMapViewObjectManager objectManager = getObjectManager();

        // Takes the manager's marker and polyline lists on the calling thread, so the background
        // step reads these lists rather than the manager.
        final List<StdMapViewMarker> markers = objectManager.copyMarkers();

        final List<PolylineOptions> polylines = objectManager.copyPolylines();

        Log.v(TAG,">> AsyncTask execute in moveCameraToIncludeAll");

        mMoveCameraTask = new AsyncTask<Void, Void, LatLngBounds>() {

            @Override
            @Nullable
            protected LatLngBounds doInBackground(Void... params) {
                Log.v(TAG,"<< AsyncTask doInBackground in moveCameraToIncludeAll");

                AvgMinMax avgMinMax = new AvgMinMax();

                for (StdMapViewMarker marker : markers) {
                    LatLng latlon = marker.getPosition();
                    if (latlon != null) {
                        avgMinMax.add(latlon.getLongitude(), latlon.getLatitude());
                    }
                }

                for (PolylineOptions polyline: polylines) {
                    List<LatLng> points = polyline.getPoints();
                    // Markers without a position, null point lists and null points are skipped; if
                    // nothing remains, the bounds come back null.
                    if (points != null) {
                        for (LatLng latlon : points) {
                            if (latlon != null) {
                                avgMinMax.add(latlon.getLongitude(), latlon.getLatitude());
                            }
                        }
                    }
                }

                return StdMapUtils.convertAvgMinMaxToLatLngBounds(avgMinMax);
            }

            @Override
            protected void onPostExecute(@Nullable LatLngBounds latLngBounds) {
                // equals here is the task's own, compared with the field, so only the most
                // recently started task moves the camera.
                if (!equals(mMoveCameraTask)) {
                    Log.w(TAG, "<< AsyncTask onPostExecute in moveCameraToIncludeAll task superseded");
                    return;
                }

                mMoveCameraTask = null;
                Log.ve(TAG, latLngBounds != null,
                        "<< AsyncTask onPostExecute in moveCameraToIncludeAll", latLngBounds);

                if (latLngBounds == null) {
                    // With no points there is no camera move, and the follow flag is left as it
                    // was.
                    return;
                }

                mIsFollowCurrentLocation = false;

                // The bounds already carry the degree padding from convertAvgMinMaxToLatLngBounds,
                // so no extra pixel padding is added.
                CameraUpdate newLatLngBounds = CameraUpdateFactory.newLatLngBounds(latLngBounds, 0);
                moveCamera(newLatLngBounds, animate);
            }
        };

        // Plain execute uses AsyncTask's default executor, unlike the route conversion in
        // StdMapUtils, which uses the thread pool.
        mMoveCameraTask.execute();
    }
}
