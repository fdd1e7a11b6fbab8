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
    public CruxProcessorRelativeEffort(int hrMaxBpm, boolean isBike) {
        initCppObj(create_cpp_obj(hrMaxBpm, isBike));
    }

    /**
     * @param sensorId         passed through to onRelativeEffort()
     * @param timeMs           passed through to onRelativeEffort()
     * @param heartrateDeltaMs must be greater than 0 and less than 30 seconds
     * @param heartbeats       heartbeats in heartrateDeltaMs
     */
    public void addHeartrateData(int sensorId, long timeMs, long heartrateDeltaMs, double heartbeats) {
        // Accepts only 0 < deltaMs < 30000. For example, 29999 is processed but 0 and 30000 are
        // rejected. A rejected sample logs an error and never reaches onRelativeEffort().
        if ((heartrateDeltaMs <= 0) || (heartrateDeltaMs >= (30 * 1000))) {
            L.e("addHeartrateData invalid deltaMs", heartrateDeltaMs);
            return;
        }

        // The beat count is narrowed to float for the native call.
        int relativeEffort = add_heartbeats(mCppObj, heartrateDeltaMs, (float) heartbeats);

        // Called once for every accepted sample, on the caller's thread.
        onRelativeEffort(sensorId, timeMs, relativeEffort);
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Subclasses
    // ///////////////////////////////////////////////////////////////////////////

    protected abstract void onRelativeEffort(int sensorId, long timeMs, int relativeEffort);

    // ///////////////////////////////////////////////////////////////////////////
    // CruxObject
    // ///////////////////////////////////////////////////////////////////////////

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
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
    private int add_heartbeats(long cppObj, long heartrateDeltaMs, float heartbeats) {
        double bpm = heartbeats * 60000.0 / heartrateDeltaMs;
        int weight = mHrMaxBpm > 0 ? (int) (bpm * 10 / mHrMaxBpm) - 4 : 0;
        if (weight > 0) {
            mEffort += Math.min(weight, 5) * heartrateDeltaMs / 60000.0;
        }
        return (int) Math.round(mEffort);
    }

    private long create_cpp_obj(int hrMaxBpm, boolean isBike) {
        // Counting runs from the first sample whatever isBike says.
        mHrMaxBpm = hrMaxBpm;
        return 1;
    }

    private void destroy_cpp_obj(long cppObj) {
    }

}
