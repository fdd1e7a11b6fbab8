package com.ralrevio.crux.route;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.LogCounter;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.CruxObject;

/**
 * Feeds points to a native elevation filter and receives its output through onElevation.
 */
abstract public class CruxRouteElevFilter extends CruxObject {

    @NonNull
    private static LogCounter sAllocCounter = new LogCounter(CruxRouteElevFilter.class.getSimpleName(), 1);

    abstract protected void onElevation(double distM, double elevM);

    public CruxRouteElevFilter() {
        long cObj = create_cpp_obj();
        initCppObj(cObj);
        // Counts live instances; it is paired with the decrement in finalize.
        sAllocCounter.increment();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // This only runs when the garbage collector finalizes the object, not when the native
        // object is destroyed.
        sAllocCounter.decrement();
    }

    public void addPoint(float x, float y, boolean last) {
        add_point(mCppObj, x, y, last);
    }

    @Override
    public int putCruxResponseDouble2(int requestId,
                                      @Nullable String key,
                                      double value1,
                                      double value2) {
        // Every double pair from native code is taken as distance and elevation, whatever
        // requestId is.
        onElevation(value1, value2);
        return 0;
    }

    @NonNull
    @Override
    protected Logger L() {
        return new Logger(CruxRouteElevFilter.class.getSimpleName());
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    // A point is kept once its elevation is this far from the last kept one; the smaller ups and
    // downs between are GPS/DEM noise.
    private static final double STEP_M = 3;

    // The elevation of the last point kept (NaN for none).
    private double mKeptY = Double.NaN;

    private long create_cpp_obj() {
        return 1;
    }

    private void destroy_cpp_obj(long cObj) {
    }

    /**
     * x is the distance, y the elevation; last marks the last point. The first and last points
     * and every point STEP_M or more above or below the last kept one go out through
     * putCruxResponseDouble2(0, null, x, y).
     */
    private void add_point(long cObj, float x, float y, boolean last) {
        if (Double.isNaN(mKeptY) || last || Math.abs(y - mKeptY) >= STEP_M) {
            mKeptY = y;
            putCruxResponseDouble2(0, null, x, y);
        }
    }
}
