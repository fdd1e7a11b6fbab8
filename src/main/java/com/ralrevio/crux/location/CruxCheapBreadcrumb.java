package com.ralrevio.crux.location;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.CruxObject;

/**
 * Java handle to a native breadcrumb list. Every accessor forwards to the native object held in
 * mCppObj, which is freed through onDestroyCppObj.
 */
public class CruxCheapBreadcrumb extends CruxObject {

    @NonNull
    private static final Logger L = new Logger("CruxCheapBreadcrumb");

    public CruxCheapBreadcrumb() {
        super();

        initCppObj(create_cpp_obj());
    }

    public void add(long elapsedMs, double lat, double lon) {
        add(mCppObj, elapsedMs, lat, lon);
    }

    /**
     * The index goes to native code unchecked. Callers should keep it below size().
     */
    public double getLat(int i) {
        return get_lat(mCppObj, i);
    }

    public double getLon(int i) {
        return get_lon(mCppObj, i);
    }

    public int getTotalAdds() {
        return get_total_adds(mCppObj);
    }

    public int size() {
        return size(mCppObj);
    }

    //
    // Overridden methods
    //

    @Override
    public String toString() {
        int size = size();
        int total = getTotalAdds();

        // Integer percentage of adds that were kept. For example, size 30 of 120 adds gives
        // 30*100/120 = 25. A total of zero reports 0% rather than dividing by zero.
        String str = "CruxCheapBreadcrumb" +
                " [size=" + size +
                " total=" + total +
                " " + (total != 0 ? size * 100 / total : 0) + "%]";
        return str;
    }

    //
    // CruxObject
    //

    @Override
    @NonNull
    protected Logger L() {
        return L;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    //
    // native
    //

    // A point closer than this to the straight line from the point before it to the new one
    // adds nothing to the drawn path and is dropped.
    private static final double TOLERANCE_M = 2;

    // The points kept, as lat, lon pairs, and the count of all points added.
    @NonNull
    private double[] mLatLons = new double[64];
    private int mSize;
    private int mTotalAdds;

    private long create_cpp_obj() {
        return 1;
    }

    private void destroy_cpp_obj(long cppObj) {
    }

    private synchronized void add(long cppObj, long elapsedMs, double lat, double lon) {
        mTotalAdds++;
        if (mSize >= 2 && offLineM(mSize - 2, mSize - 1, lat, lon) < TOLERANCE_M) {
            mSize--; // the previous point lies on the line to this one: replace it
        }
        if (mSize * 2 == mLatLons.length) {
            mLatLons = java.util.Arrays.copyOf(mLatLons, mLatLons.length * 2);
        }
        mLatLons[mSize * 2] = lat;
        mLatLons[mSize * 2 + 1] = lon;
        mSize++;
    }

    /**
     * Distance in metres of point b from the segment from point a to (lat, lon), on a flat
     * (equirectangular) projection around a, which is close enough over a few hundred metres.
     */
    private double offLineM(int a, int b, double lat, double lon) {
        double mPerDegLat = 111319.49;
        double mPerDegLon = mPerDegLat * Math.cos(Math.toRadians(mLatLons[a * 2]));
        double bx = (mLatLons[b * 2 + 1] - mLatLons[a * 2 + 1]) * mPerDegLon;
        double by = (mLatLons[b * 2] - mLatLons[a * 2]) * mPerDegLat;
        double cx = (lon - mLatLons[a * 2 + 1]) * mPerDegLon;
        double cy = (lat - mLatLons[a * 2]) * mPerDegLat;
        double len2 = cx * cx + cy * cy;
        double t = len2 > 0 ? Math.max(0, Math.min(1, (bx * cx + by * cy) / len2)) : 0;
        return Math.hypot(bx - t * cx, by - t * cy);
    }

    private synchronized double get_lat(long cppObj, int i) {
        return mLatLons[i * 2];
    }

    private synchronized double get_lon(long cppObj, int i) {
        return mLatLons[i * 2 + 1];
    }

    private synchronized int get_total_adds(long cppObj) {
        return mTotalAdds;
    }

    private synchronized int size(long cppObj) {
        return mSize;
    }
}
