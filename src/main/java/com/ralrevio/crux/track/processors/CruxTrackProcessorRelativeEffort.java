/*
 * Wraps a native relative-effort calculator. The constructor creates the native object from
 * resting heart rate and sex, and each valid heart rate sample goes to it. The effort it returns
 * is reported through the abstract onRelativeEffort callback.
 */
package com.ralrevio.crux.track.processors;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.CruxObject;

public abstract class CruxTrackProcessorRelativeEffort extends CruxObject {
    static {
        // Its natives are in the native library, which must be loaded before their first call.
        System.loadLibrary("CruxAndroid");
    }

    @NonNull
    private final static Logger L = new Logger("CruxTrackProcessorRelativeEffort");
    
    @NonNull
    @Override
	protected Logger L() {
		return L;
	}

	public CruxTrackProcessorRelativeEffort(int resting_hr, boolean is_male) {
        initCppObj(create_cpp_obj(resting_hr, is_male));
    }

    @Override
	protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }
    
	protected abstract void onRelativeEffort(int err, long time_ms, int effort);

	public void addHeartrateData(int err, long time_ms, long delta_ms, double heartrate) {
    	// Only deltas strictly between 0 and 30000 ms are used: 1000 passes, while 0 or 30000 is
    	// logged and produces no callback. err and time_ms pass through unchanged, and heartrate
    	// is narrowed to float.
    	if (delta_ms > 0 && delta_ms < 30000) {
    		onRelativeEffort(err, time_ms, add_heartbeats(mCppObj, delta_ms, (float)heartrate));
    	} else {
    		L.e("addHeartrateData invalid deltaMs", delta_ms);
    	}
    }

    private native long create_cpp_obj(int resting_hr, boolean is_male);
    private native void destroy_cpp_obj(long cpp_obj);

    private native int add_heartbeats(long cpp_obj, long delta_ms, float heartrate);
}
