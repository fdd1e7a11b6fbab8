package com.ralrevio.crux;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;

/**
 * Minimal subclass showing the required pattern: create the native object in the constructor, and
 * free it in onDestroyCppObj.
 */
public class CruxObjectTemplate extends CruxObject {
    static {
        // Its natives are in the native library, which must be loaded before their first call.
        System.loadLibrary("CruxAndroid");
    }

    @NonNull
    private static final Logger L = new Logger("CruxObjectTemplate");

    public CruxObjectTemplate() {
        // The handle must be stored before the object becomes collectable, or finalize would
        // destroy handle 0.
        initCppObj(create_cpp_obj());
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

    //**********************************************************************************************
    // Call Out APIs - Call C++ functions
    //**********************************************************************************************

    private native long create_cpp_obj();
    private native void destroy_cpp_obj(long cppObj);

}
