/*
 * Wraps a native ruler object set up for one latitude. The static block loads the CruxAndroid
 * library, and the constructor creates the native object from lat and passes its handle to
 * initCppObj. onDestroyCppObj releases that handle through destroy_cpp_obj.
 */
package com.ralrevio.crux.location;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.CruxObject;

public class CruxCheapRuler extends CruxObject {
    static {
        // Its natives are in the native library, which must be loaded before their first call.
        System.loadLibrary("CruxAndroid");
    }

    @NonNull
    private static final Logger L = new Logger("CruxCheapRuler");

    public CruxCheapRuler(double lat) {
        super();

        initCppObj(create_cpp_obj(lat));
    }

    @Override
    @NonNull
    protected Logger L() {
        return L;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    private native long create_cpp_obj(double lat);

    private native void destroy_cpp_obj(long cppObj);

}
