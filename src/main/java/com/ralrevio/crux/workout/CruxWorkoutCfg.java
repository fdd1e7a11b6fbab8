package com.ralrevio.crux.workout;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.CruxObject;

/**
 * Process-wide wrapper around a native workout configuration, reached through get().
 */
public class CruxWorkoutCfg extends CruxObject {

    @NonNull
    private static final Logger logger = new Logger("CruxWorkoutCfg");

    private CruxWorkoutCfg() {
        super();
        initCppObj(create_cpp_obj());
    }

    //
    // CruxObject
    //

    @NonNull
    @Override
    protected Logger L() {
        return logger;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }


    private static CruxWorkoutCfg sCruxWorkoutCfg = null;

    /**
     * Created on the first call and then reused for every later call.
     */
    @NonNull
    public static CruxWorkoutCfg get() {
        if (sCruxWorkoutCfg == null) {
            sCruxWorkoutCfg = new CruxWorkoutCfg();
        }
        return sCruxWorkoutCfg;
    }

    public long getCObj() {
        // Returns the handle the sensors are created against.
        return get_c_obj(mCppObj);
    }

    //
    // Private - the peers' state lives in this object
    //

    private long create_cpp_obj() {
        return 1;
    }

    private void destroy_cpp_obj(long cppObj) {
    }

    private long get_c_obj(long cppObj) {
        // The configuration the sensors are created against is this object's own handle.
        return cppObj;
    }

}
