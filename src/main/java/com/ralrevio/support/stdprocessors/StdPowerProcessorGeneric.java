/*
 * Feeds a generic power capability's samples into the shared power processing, supporting only the
 * POWER rate type. No listener is registered, so new samples are picked up on construction and on
 * every poll.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.GenericPower;
import com.ralrevio.crux.track.CruxDataType;

/**
 * A processor for a GenericPower capability.
 */
public class StdPowerProcessorGeneric extends StdPowerProcessor {

    @NonNull
    private static final Logger L = new Logger("StdPowerProcessorGeneric");

    @NonNull
    private final GenericPower mCap;

    private GenericPower.Data mData;

    public StdPowerProcessorGeneric(@NonNull StdRateProcessor.Parent parent, @NonNull GenericPower cap) {
        super(parent);
        mCap = cap;

        checkNewRateData();
    }

    @Override
    public void onPoll(long tick) {
        super.onPoll(tick);
        // Polling is the only way this processor notices new data.
        checkNewRateData();
    }

    @Override
    protected boolean supportsRateType(@NonNull CruxDataType cruxRateType) {
        switch (cruxRateType) {
            case POWER:
                return true;
            default:
                return false;
        }
    }

    @Override
    public String toString() {
        return "StdPowerProcessorGeneric";
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    /**
     * A sample reaches onRawRateData only if its timestamp is newer than the last accepted one.
     * Repeated polls of an unchanged sample are therefore ignored.
     */
    private void checkNewRateData() {
        GenericPower.Data data = mCap.getPowerData();
        if (data == null) {
            return;
        }
        if (mData != null && data.getTimeMs() <= mData.getTimeMs()) {
            return;
        }
        onRawRateData(data.getTimeMs(),
                data.getPowerWatts(),
                data.getAccumulatedWorkJoules(),
                data.getAccumulationPeriodMs());
        mData = data;
    }
}
