/*
 * Reads the current temperature from a TemperatureCapability on polls, adds a correction shared by
 * all instances, and publishes the result in Celsius. checkNewData stores the result as the
 * processor's value and also sends it as instant data. getValue answers only for TEMPERATURE, and
 * before the first reading it gives a waiting value.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.TemperatureCapability;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.stdworkout.StdValue;

/**
 * Processor for a Crux Temperature Capable
 */
public final class StdTemperatureProcessor extends StdProcessor {

    @NonNull
    private static final CruxDefn TEMP_DEFN = CruxDefn.instant(CruxDataType.TEMPERATURE);

    @NonNull
    private static final Logger L = new Logger("StdTemperatureProcessor");

    @NonNull
    private final TemperatureCapability mCap;

    @Nullable
    private TemperatureCapability.Data mData;

    @Nullable
    private StdValue.Known mValue;

    public StdTemperatureProcessor(@NonNull Parent parent,
                                   @NonNull TemperatureCapability cap) {
        super(parent);
        mCap = cap;
        // Tick 0 is a multiple of 5, so a reading that is already available is published at
        // construction.
        checkNewData(0);
    }

    @Nullable
    @Override
    public StdValue getValue(@NonNull CruxDefn defn) {
        switch (defn.getCruxDataType()) {
            case TEMPERATURE:
                // Any other data type gives null, meaning this processor does not supply it.
                return mValue != null ? mValue : StdValue.Waiting(defn);
            default:
                return null;
        }
    }

    @Override
    public void onPoll(long tick) {
        super.onPoll(tick);

        checkNewData(tick);
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    private void checkNewData(long tick) {
        TemperatureCapability.Data data = mCap.getTemperatureData();
        if (data == null) {
            return; // No temperature data
        }

        // Publishes only on polls whose tick is a multiple of 5. For example, 1005 publishes and
        // 1007 does not. Data is not compared with mData, so an unchanged reading is republished
        // with a new time.
        if ((tick % 5) != 0) {
            return; // not every poll
        }

        long timeMs = TimeInstant.nowMs();
        // The correction is in degrees Celsius, for example a reading of 20.0 with a correction of
        // -1.5 gives 18.5.
        float degC = (float) data.getTemperature().asDegreesCelcius() + sTempCorrectionDegC;

        mValue = StdValue.Known(TEMP_DEFN, timeMs, degC);
        notifyInstantData(CruxDataType.TEMPERATURE, timeMs, degC);
        mData = data;
    }

    /**
     * Static, so one setting applies to every instance and takes effect from the next published
     * reading.
     */
    private static float sTempCorrectionDegC = 0;

    public static void setTempCorrectionDegC(float tempCorrectionDegC) {
        L.i("setTempCorrectionDegC", tempCorrectionDegC);
        sTempCorrectionDegC = tempCorrectionDegC;
    }

    @Override
    public String toString() {
        return "StdTemperatureProcessor []";
    }

}
