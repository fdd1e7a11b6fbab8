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

    private native long create_cpp_obj();

    private native void destroy_cpp_obj(long cppObj);

    private native void add(long cppObj, long elapsedMs, double lat, double lon);

    private native double get_lat(long cppObj, int i);

    private native double get_lon(long cppObj, int i);

    private native int get_total_adds(long cppObj);

    private native int size(long cppObj);
}
