package com.ralrevio.support.gps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.GeoLocation;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;

import javax.annotation.OverridingMethodsMustInvokeSuper;

/**
 * Use StdGpsAltitudeManager for:
 * <p>
 * (1) getting Altitude Reference Geoid (in meters) based on GPS location + altitude.
 */
public class StdGpsAltitudeManager extends StdManager {

    /**
     * Singleton wrapper that owns one helper and ties its file open and close to the StdManager
     * lifecycle.
     */
    @NonNull
    private static final Logger L = new Logger("StdGpsAltitudeManager");

    @SuppressLint("StaticFieldLeak")
    private static StdGpsAltitudeManager sInstance;

    @NonNull
    private final StdGpsAltitudeHelper mStdGpsAltitudeHelper = new StdGpsAltitudeHelper();

    public StdGpsAltitudeManager(@NonNull Context context) {
        super(context);
    }

    /**
     * Get the altitude in + relative the reference geoid given the Gps location.
     *
     * @param latDeg, latitude (deg)
     * @param lngDeg, longitude(deg)
     * @param elevationAboveEllipsoidM, altitude above ellipsoid (m)
     *
     * @return altitude relative to the reference geoid ( + above the reference geoid surface)
     */
    public double getAlt_RefGeoid( double latDeg, double lngDeg, @NonNull Distance elevationAboveEllipsoidM) {
        // 0 is returned until the background start in onStart() has finished. Callers cannot tell
        // this from a real altitude of 0.
        if (!mStdGpsAltitudeHelper.isStarted()) {
            L.e("getAlt_RefGeoid no started");
            return 0;
        }
        GeoLocation geoLocation = new GeoLocation(latDeg, lngDeg, elevationAboveEllipsoidM.asMeters());
        return mStdGpsAltitudeHelper.getAlt_RefGeoid(geoLocation);
    }

    public double getAlt_RefGeoid( @NonNull GeoLocation geoLocation) {
        if (!mStdGpsAltitudeHelper.isStarted()) {
            L.e("getAlt_RefGeoid no started");
            return 0;
        }
        return mStdGpsAltitudeHelper.getAlt_RefGeoid(geoLocation);
    }


    //
    // StdManager overrides
    //

    @Override
    @OverridingMethodsMustInvokeSuper
    @SuppressLint("StaticFieldLeak")
    protected void onStart() {
        L.i("onStart");

        // Copying about 2 MB from assets and opening the file runs on the thread pool, not the
        // calling thread. The boolean result of start() is ignored.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                mStdGpsAltitudeHelper.start(getContext());
                L.i("start StdGpsAltitudeHelper load complete");
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStop() {
        L.i("onStop");
        // Closes the file synchronously. Later lookups return 0 until onStart() runs again.
        mStdGpsAltitudeHelper.stop();
    }

    //
    // Singleton API
    //

    /**
     * @return the singleton instance of {@link StdGpsAltitudeManager}
     */
    @NonNull
    public static synchronized StdGpsAltitudeManager get() {
        // Created lazily on first call. The synchronized method keeps concurrent first calls from
        // racing.
        if (sInstance == null) {
            sInstance = StdApp.getManager(StdGpsAltitudeManager.class);
        }
        return sInstance;
    }
}
