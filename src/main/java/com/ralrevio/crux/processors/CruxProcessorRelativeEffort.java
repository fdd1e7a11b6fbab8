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

    // The max heart rate the zones are taken from (the first constructor argument; the caller
    // gives the rider's max heart rate) and the effort so far.
    private int mHrMaxBpm;
    private double mEffort;

    /**
     * Adds the time of this sample weighted by its heart rate zone: minutes at 50-60% of max heart
     * rate count 1 each, 60-70% 2, 70-80% 3, 80-90% 4, 90% and above 5, below 50% nothing. Returns
     * the effort so far, rounded.
     */
    private int add_heartbeats(long m_cppObj, long heartrateDeltaMs, float heartrateDeltaBpms) {
        double bpm = heartrateDeltaBpms * 60000.0 / heartrateDeltaMs;
        int weight = mHrMaxBpm > 0 ? (int) (bpm * 10 / mHrMaxBpm) - 4 : 0;
        if (weight > 0) {
            mEffort += Math.min(weight, 5) * heartrateDeltaMs / 60000.0;
        }
        return (int) Math.round(mEffort);
    }

    private long create_cpp_obj(int minEffort, boolean startOn) {
        // Counting runs from the first sample whatever startOn says.
        mHrMaxBpm = minEffort;
        return 1;
    }

    private void destroy_cpp_obj(long m_cppObj) {
    }

}
