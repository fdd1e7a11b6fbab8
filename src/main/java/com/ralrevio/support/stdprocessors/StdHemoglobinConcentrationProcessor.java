/*
 * Turns hemoglobin-concentration samples from a device capability into one cached StdValue for the
 * total-concentration data type. The constructor and each poll call checkNewData. It reads the
 * capability's latest sample and skips it unless it is newer than the last accepted one. It then
 * maps the sample's optical state to a Known, Error or Disabled value. getValue hands out that
 * cached value, or Waiting while none exists, and returns null for any other data type; valid
 * readings are also passed on through checkNotifyInstantData.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.HemoglobinConcentration;
import com.ralrevio.connector.capabilities.OpticalMeasurementState;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.stdworkout.StdSessionManager;
import com.ralrevio.support.stdworkout.StdValue;

public class StdHemoglobinConcentrationProcessor extends StdProcessor {

    @NonNull
    private static final Logger L = new Logger("StdHemoglobinConcentrationProcessor");

    /**
     * Definition used for every value this processor builds, while the Waiting placeholder in
     * getValue uses the caller's definition instead.
     */
    @NonNull
    private static final CruxDefn HEMOGLOBIN_TOTAL_CONCENTRATION_DEFN = CruxDefn.instant(CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION);

    ////////////////////////////////////////////////////////////////////////////////////////////////
    
    @NonNull
    private final HemoglobinConcentration mCap;

    /**
     * Null until the first accepted sample, which is why getValue falls back to Waiting.
     */
    private StdValue mTotalConcentrationValue;
    
    /**
     * Last accepted sample; its timestamp is the bar a later sample must exceed to be processed.
     */
    private HemoglobinConcentration.Data mData;

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public StdHemoglobinConcentrationProcessor(@NonNull Parent parent,
                                  @NonNull HemoglobinConcentration hemoglobinConcentration) {
        super(parent);

        mCap = hemoglobinConcentration;

        // Picks up any sample the capability already holds, so a value can exist before the first
        // poll.
        checkNewData();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Nullable
    @Override   
    public StdValue getValue(@NonNull CruxDefn cruxDefn) {
        final CruxDataType cruxDataType = cruxDefn.getCruxDataType();

        switch (cruxDataType) {
        case HEMOGLOBIN_TOTAL_CONCENTRATION:
            return mTotalConcentrationValue != null ? mTotalConcentrationValue : StdValue.Waiting(cruxDefn);

        default:
            return null;
        }
    }

    @Override
    public void onPoll(long tick) {
        super.onPoll(tick);
        checkNewData();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    @Override
    protected Logger
    L() {
        return L;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void checkNewData() {
        final HemoglobinConcentration.Data data = mCap.getHemoglobinConcentrationData();

        if (data == null) return;

        // Equal timestamps count as old: with a stored sample at 5000 ms, a sample at 5000 is
        // skipped and one at 5001 is processed.
        if (mData != null && data.getTimeMs() <= mData.getTimeMs()) return; // NOT new

        final OpticalMeasurementState readingState = data.getOpticalMeasurementState();

        switch (readingState) {
        case VALID:
            final long timestamp = data.getTimeMs();
            final double totHGB = data.getTotalHemoglobinConcentration();

            mTotalConcentrationValue = StdValue.Known(HEMOGLOBIN_TOTAL_CONCENTRATION_DEFN, timestamp, totHGB);
            checkNotifyInstantData(CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION, timestamp, totHGB);

            mData = data;

            break;

        // The Error value replaces whatever was cached, including an earlier Known reading.
        case AMBIENT_LIGHT_TOO_HIGH:
            mTotalConcentrationValue = StdValue.Error(HEMOGLOBIN_TOTAL_CONCENTRATION_DEFN);
            
            mData = data;

            break;

        // During a live session an invalid reading keeps the last value and does not advance
        // mData, so the same sample is examined again on each poll; outside a live session the
        // value becomes Disabled.
        case INVALID:
            if (! StdSessionManager.get().isLive()) {
                mTotalConcentrationValue = StdValue.Disabled(HEMOGLOBIN_TOTAL_CONCENTRATION_DEFN);
            
                mData = data;
            }

            break;
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public String toString() {
        return "StdHemoglobinConcentrationProcessor []";
    }
}
