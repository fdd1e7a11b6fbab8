/*
 * Turns a sequence of latitude/longitude points into a drawable route. The Builder feeds each
 * point both into an AvgMinMax, which tracks the extent and the first and last points, and into a
 * CruxCheapBreadcrumb, whose stored points become the line. build derives padded bounds from the
 * extent and start and end from the first and last points. It returns a StdMapPath whose bounds
 * and endpoints are fixed, while its marker drawables and line colour can still be changed with
 * chained setters.
 */
package com.ralrevio.support.map;

import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.ralrevio.common.avg.AvgMinMax;
import com.ralrevio.common.log.Log;
import com.ralrevio.crux.location.CruxCheapBreadcrumb;
import com.ralrevio.support.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Representation of a line on the map.
 */
public class StdMapPath {

    private static final String TAG = "StdMapPath";

    /**
     * Helper for producing a {@link StdMapPath}.
     */
    public static class Builder {

        final CruxCheapBreadcrumb mCruxCheapBreadcrumb = new CruxCheapBreadcrumb();

        /**
         * x is longitude and y is latitude, hence the (lon, lat) order in add.
         */
        final AvgMinMax mLonLats = new AvgMinMax();

        /**
         * Created on the first successful build and reused by later ones, so every StdMapPath from
         * one Builder shares this PolylineOptions, and a later build replaces the points they all
         * draw.
         */
        private PolylineOptions mPolyline;

        public void add(double lat, double lon) {
            // Points added without a time are stored with timestamp 0.
            add(0, lat, lon);
        }

        public void add(long timestamp, double lat, double lon) {
            mLonLats.add(lon, lat);

            mCruxCheapBreadcrumb.add(timestamp, lat, lon);
        }

        @Nullable
        public StdMapPath build() {
            try {
                LatLngBounds latLngBounds = StdMapUtils.convertAvgMinMaxToLatLngBounds(mLonLats);
                // Null when no point has been added, so an empty Builder builds null.
                if (latLngBounds == null) {
                    return null;
                }

                // Start and end come from every added point, while the line below uses what the
                // breadcrumb holds.
                LatLng endLocation = new LatLng(mLonLats.lasty(), mLonLats.lastx());
                LatLng startLocation = new LatLng(mLonLats.firsty(), mLonLats.firstx());

                Log.v(TAG,"build", mCruxCheapBreadcrumb);

                List<LatLng> points = new ArrayList<>();
                {
                    int size = mCruxCheapBreadcrumb.size();

                    for (int i = 0; i < size; i++) {
                        double clat = mCruxCheapBreadcrumb.getLat(i);
                        double clon = mCruxCheapBreadcrumb.getLon(i);

                        // A point whose LatLng construction throws is logged and left out, so one
                        // bad coordinate does not drop the whole line.
                        try {
                            LatLng latLng = new LatLng(clat, clon);
                            points.add(latLng);
                        } catch (Exception e) {
                            Log.e(TAG,"add Exception", e, clat, clon);
                            e.printStackTrace();
                        }
                    }
                }

                if (mPolyline == null) {
                    mPolyline = new PolylineOptions();
                    mPolyline.width(5);
                    // Alpha 0xCC over black gives a line about 80% opaque.
                    mPolyline.color(0xCC000000);
                }

                mPolyline.getPolyline().setPoints(points);

                return new StdMapPath(mPolyline, latLngBounds, startLocation, endLocation);
            } catch (Exception e) {
                Log.e(TAG,"build Exception", e);
                e.printStackTrace();
                return null;
            }
        }

        @Nullable
        public LatLng getLastLocation() {
            // Null before the first add; after that, the most recent point, even before build is
            // called.
            if (mLonLats.count() == 0) {
                return null;
            }

            return new LatLng(mLonLats.lasty(), mLonLats.lastx());
        }
    }

    @NonNull
    private final PolylineOptions polyline;

    private StdMapPath(@NonNull PolylineOptions polyline,
                       @NonNull LatLngBounds latLngBounds,
                       @NonNull LatLng startLocation,
                       @NonNull LatLng endLocation) {
        this.polyline = polyline;
        this.latLngBounds = latLngBounds;
        this.endLocation = endLocation;
        this.startLocation = startLocation;
    }

    /**
     * Default start and end marker drawables; the setters return this so they can be chained after
     * build.
     */
    @DrawableRes
    private int startMarker = R.drawable.green_marker;

    @DrawableRes
    private int endMarker = R.drawable.red_marker;

    @NonNull
    private final LatLngBounds latLngBounds;

    @NonNull
    private final LatLng endLocation;

    @NonNull
    private final LatLng startLocation;

    @NonNull
    public LatLng getEndLocation() {
        return endLocation;
    }

    @DrawableRes
    public int getEndMarker() {
        return endMarker;
    }

    @NonNull
    public StdMapPath setEndMarker(@DrawableRes int ref) {
        endMarker = ref;
        return this;
    }

    @NonNull
    public LatLngBounds getLatLngBounds() {
        return latLngBounds;
    }

    @NonNull
    public PolylineOptions getPolyline() {
        return polyline;
    }

    @NonNull
    public LatLng getStartLocation() {
        return startLocation;
    }

    @DrawableRes
    public int getStartMarker() {
        return startMarker;
    }

    @NonNull
    public StdMapPath setStartMarker(@DrawableRes int ref) {
        startMarker = ref;
        return this;
    }

    @NonNull
    public StdMapPath setPolylineColor(@ColorInt int color) {
        // Changes the shared PolylineOptions, so other paths from the same Builder change colour
        // too.
        polyline.color(color);

        return this;
    }

    @Override
    public String toString() {
        return "StdMapPath [startLoc=" + startLocation + " endLoc=" + endLocation + "]";
    }
}
