/*
 * Turns saturated-hemoglobin samples from a device capability into one cached StdValue for the
 * saturated-percent data type. Construction and every poll run checkNewData. It takes the
 * capability's latest sample and drops it unless its timestamp beats the last accepted one. It
 * logs the optical state and maps it to a Known, Error or Disabled value. getValue returns that
 * value, Waiting before one exists, or null for other data types, and valid readings also go
 * through checkNotifyInstantData.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.OpticalMeasurementState;
import com.ralrevio.connector.capabilities.SaturatedHemoglobin;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.stdworkout.StdSessionManager;
import com.ralrevio.support.stdworkout.StdValue;

public class StdHemoglobinSaturatedProcessor extends StdProcessor {

    @NonNull
    private static final Logger L = new Logger("StdHemoglobinSaturatedProcessor");

    @NonNull
    private static final CruxDefn HEMOGLOBIN_SATURATED_PERCENT_DEFN = CruxDefn.instant(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT);

    ////////////////////////////////////////////////////////////////////////////////////////////////
    
    @NonNull
    private final SaturatedHemoglobin mCap;

    /**
     * Stays null until a sample is accepted; getValue substitutes Waiting meanwhile.
     */
    private StdValue mSaturatedPercentValue;
    
    /**
     * Most recent accepted sample, used only for its timestamp when judging whether a newer one
     * has arrived.
     */
    private SaturatedHemoglobin.Data mData;

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public StdHemoglobinSaturatedProcessor(@NonNull Parent parent,
                                           @NonNull SaturatedHemoglobin cap) {
        super(parent);

        mCap = cap;

        // Reads any sample already held by the capability so the first poll is not needed to
        // produce a value.
        checkNewData();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Nullable
    @Override   
    public StdValue getValue(@NonNull CruxDefn cruxDefn) {
        final CruxDataType cruxDataType = cruxDefn.getCruxDataType();

        switch (cruxDataType) {
        case HEMOGLOBIN_SATURATED_PERCENT:
            return mSaturatedPercentValue != null ? mSaturatedPercentValue : StdValue.Waiting(cruxDefn);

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
        final SaturatedHemoglobin.Data data = mCap.getSaturatedHemoglobinData();

        if (data == null) return;

        // A sample with the same timestamp as the stored one is treated as already seen: stored
        // 8000 ms, new 8000 is ignored, new 8001 is handled.
        if (mData != null && data.getTimeMs() <= mData.getTimeMs()) return; // NOT new

        final OpticalMeasurementState readingState = data.getOpticalMeasurementState();

        // Logged only for samples that passed the freshness check, so repeats do not add log
        // lines.
        L.d("checkNewData Reading state", readingState);

        switch (readingState) {
        case VALID:
            final long timestamp = data.getTimeMs();
            final double saturatedPercent = data.getSaturatedHemoglobinPercent();

            mSaturatedPercentValue = StdValue.Known(HEMOGLOBIN_SATURATED_PERCENT_DEFN, timestamp, saturatedPercent);
            checkNotifyInstantData(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT, timestamp, saturatedPercent);
            
            mData = data;

            break;

        case AMBIENT_LIGHT_TOO_HIGH:
            // Error overwrites any earlier Known percentage until a later valid sample arrives.
            mSaturatedPercentValue = StdValue.Error(HEMOGLOBIN_SATURATED_PERCENT_DEFN);
            
            mData = data;

            break;

        case INVALID:
            // While the session is live an invalid sample is ignored without updating mData, so it
            // is re-checked on later polls; when not live the value is set to Disabled.
            if (! StdSessionManager.get().isLive()) {
                mSaturatedPercentValue = StdValue.Disabled(HEMOGLOBIN_SATURATED_PERCENT_DEFN);
            
                mData = data;
            }

            break;
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public String toString() {
        return "StdHemoglobinSaturatedProcessor []";
    }
}
