package com.ralrevio.crux.processors;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.CruxObject;

/**
 * <p>Calculates the heart rate "relative effort".</p>
 */
public abstract class CruxProcessorRelativeEffort extends CruxObject {
    @NonNull
    private static final Logger L = new Logger("CruxProcessorRelativeEffort");

    /**
     * Both arguments go only to the native constructor.
     */
    public CruxProcessorRelativeEffort(int minEffort, boolean startOn) {
        long m_cppObj = create_cpp_obj(minEffort, startOn);
        initCppObj(m_cppObj);
    }

    /**
     * @param upId               passed through to onRelativeEffort()
     * @param currentT           passed through to onRelativeEffort()
     * @param heartrateDeltaMs   must be greater than 0 and less than 30 seconds
     * @param heartrateDeltaBpms heartbeats in heartrateDeltaMs
     */
    public void addHeartrateData(int upId, long currentT, long heartrateDeltaMs, double heartrateDeltaBpms) {
        // Accepts only 0 < deltaMs < 30000. For example, 29999 is processed but 0 and 30000 are
        // rejected. A rejected sample logs an error and never reaches onRelativeEffort().
        if ((heartrateDeltaMs <= 0) || (heartrateDeltaMs >= (30 * 1000))) {
            L.e("addHeartrateData invalid deltaMs", heartrateDeltaMs);
            return;
        }

        // The beat count is narrowed to float for the native call.
        int relativeEffort = add_heartbeats(mCppObj, heartrateDeltaMs, (float) heartrateDeltaBpms);

        // Called once for every accepted sample, on the caller's thread.
        onRelativeEffort(upId, currentT, relativeEffort);
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Subclasses
    // ///////////////////////////////////////////////////////////////////////////

    protected abstract void onRelativeEffort(int upId, long currentT, int relativeEffort);

    // ///////////////////////////////////////////////////////////////////////////
    // CruxObject
    // ///////////////////////////////////////////////////////////////////////////

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @Override
    protected void onDestroyCppObj(long m_cppObj) {
        destroy_cpp_obj(m_cppObj);
    }

    // ///////////////////////////////////////////////////////////////////////////
    // JNI
    // ///////////////////////////////////////////////////////////////////////////

    private native int add_heartbeats(long m_cppObj, long heartrateDeltaMs, float heartrateDeltaBpms);
    private native long create_cpp_obj(int minEffort, boolean startOn);
    private native void destroy_cpp_obj(long m_cppObj);

}
