package com.ralrevio.crux.codecs.json;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.CruxObject;

/**
 * Crux C++ abstraction used to decode json str
 */
public class CruxJsonDecoder extends CruxObject {
    static {
        // Its natives are in the native library, which must be loaded before their first call.
        System.loadLibrary("CruxAndroid");
    }

    @NonNull
    private static final Logger L = new Logger("CruxJsonDecoder");

    public CruxJsonDecoder() {
        super();
        // The native object exists from construction on, and the base class keeps its handle.
        initCppObj(create_cpp_obj());
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        // Frees the native object made in the constructor. Pass only the handle that
        // create_cpp_obj returned.
        destroy_cpp_obj(cppObj);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // NATIVE
    ////////////////////////////////////////////////////////////////////////////////

    private native long create_cpp_obj();

    private native void destroy_cpp_obj(long cppObj);

}
