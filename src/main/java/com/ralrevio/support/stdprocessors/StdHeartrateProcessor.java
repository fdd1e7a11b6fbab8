/*
 * Feeds heart-rate samples from a Heartrate capability into the StdRateProcessor rate handling and
 * derives zone, percent-of-max and calorie-rate values from the resulting rate. The constructor
 * and every onPoll call run checkNewRateData, which accepts only newer samples and passes the rate
 * in beats per second, the accumulated beats and the accumulation period to onRawRateData.
 * Processed results come back through onProcessedRateData and are reported as HEARTRATE. getValue
 * computes the derived types when asked, from the base class's HEARTRATE value and the user's
 * config, and passes every other type to the base class.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.avg.Exp;
import com.ralrevio.common.avg.ZoneTracker;
import com.ralrevio.common.datatypes.CalorieHelper;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Heartrate;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.stdworkout.StdValue;

public class StdHeartrateProcessor extends StdRateProcessor {

    @NonNull
    private static final Logger L = new Logger("StdHeartrateProcessor");

    /**
     * Used to look up this processor's own heart-rate value when deriving percent and calorie
     * values.
     */
    @NonNull
    private static final CruxDefn HEARTRATE = CruxDefn.instant(CruxDataType.HEARTRATE);

    @NonNull
    private final Heartrate mCap;

    // Data

    @Nullable
    private Heartrate.Data mData;

    // CTRS

    public StdHeartrateProcessor(@NonNull StdRateProcessor.Parent parent, @NonNull Heartrate cap) {
        super(parent);

        mCap = cap;

        checkNewRateData();
    }

    // PUBLIC API

    /**
     * @return the current heartrate, null if unknown
     */
    @Nullable
    public Double getHeartrateBpm() {
        return getRateEventsPerMin();
    }

    // StdRateProcessor

    @Override
    protected void onProcessedRateData(long timeMs, long deltaMs_sys, long deltaMs_sensor, float beatsPerSec, float deltaBeats) {
        // Reports processed rate data under HEARTRATE, the only rate type supportsRateType
        // accepts.
        checkNotifyRateData(CruxDataType.HEARTRATE, timeMs, deltaMs_sys, deltaMs_sensor, beatsPerSec, deltaBeats);
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    // StdProcessor

    @Override
    @Nullable
    public StdValue getValue(@NonNull CruxDefn defn) {
        final CruxDataType cruxDataType = defn.getCruxDataType();

        StdValue ret;
        switch (cruxDataType) {
            case HEARTRATE_ZONE: {
                Integer i = getZoneIndex(StdCfgManager.get().getUserHrZoneDefs());
                // Timestamped with the current time, because the zone is worked out at request
                // time.
                ret = (i == null) ? StdValue.Waiting(defn) : StdValue.Known(defn, TimeInstant.nowMs(), i);
                break;
            }
            case BB_ZONE: {
                Integer i = getZoneIndex(StdCfgManager.get().getUserBbZoneDefs());
                ret = (i == null) ? StdValue.Waiting(defn) : StdValue.Known(defn, TimeInstant.nowMs(), i);
                break;
            }
            case HEARTRATE_PERC: {
                // Goes through the default branch to the base class. Its value is multiplied by 60
                // below, so it is in beats per second.
                StdValue hrValue = getValue(HEARTRATE);

                if (hrValue == null)
                    ret = null;
                else if (!hrValue.isKnown())
                    ret = StdValue.Waiting(defn);
                else {
                    // For example, 2.5 beats/s is 150 bpm, and with a maximum of 190 that gives
                    // about 78.9 percent.
                    double hrPerc = (hrValue.getValue() * 60.0 * 100.0 / StdCfgManager.get().getUserHrMax());
                    ret = StdValue.Known(defn, hrValue.getTimeMs(), hrPerc);
                }
                break;
            }
            case CALORIE_RATE: {
                StdValue hrValue = getValue(HEARTRATE);

                if (hrValue == null)
                    ret = null;
                else if (!hrValue.isKnown())
                    ret = StdValue.Waiting(defn);
                else {
                    double hrBpm = hrValue.getValue() * 60.0;
                    double calPerMin = CalorieHelper.calcFoodCalPerMinFromHeartrateBpm(hrBpm, StdCfgManager.get());
                    // The helper works per minute, so dividing by 60 gives calories per second.
                    double calPerSec = calPerMin / 60.0;
                    ret = StdValue.Known(defn, hrValue.getTimeMs(), calPerSec);
                }
                break;
            }
            default:
                ret = super.getValue(defn);
                break;
        }
        return ret;
    }

    // StdProcessor

    @Override
    public void onPoll(long tick) {
        super.onPoll(tick);
        checkNewRateData();
    }

    @Override
    protected boolean supportsRateType(@NonNull CruxDataType cruxDataType) {
        return (cruxDataType == CruxDataType.HEARTRATE);
    }

    // PRIVATE

    @NonNull
    @Override
    protected Exp createExpSmoother() {
        // Smoothing factor handed to the base rate processor.
        return new Exp(0.75);
    }

    private void checkNewRateData() {

        Heartrate.Data data = mCap.getHeartrateData();

        if (data == null) {
            return;
        }

        if (mData != null) {
            long newDataTimeMs = data.getTimeMs();
            long oldDataTimeMs = mData.getTimeMs();

            // Only strictly newer samples are passed on, so a sample with the same time is not
            // counted twice.
            if (newDataTimeMs <= oldDataTimeMs) {
                return;
            }
        }

        long timeMs = data.getTimeMs();
        // Despite the names, this holds the accumulated beats, and calcBeatsPerDeltaMs holds the
        // accumulation period in milliseconds.
        double calcBeatsPerDeltaTs = data.getAccumulatedBeats();
        final double heartrateBpm = data.getHeartrateBpm();
        // For example, 72 bpm becomes 1.2 beats per second.
        final double calcBeatsPerSec = heartrateBpm / 60.0;
        long calcBeatsPerDeltaMs = data.getAccumulationPeriod().asMs();

        onRawRateData(timeMs, calcBeatsPerSec, calcBeatsPerDeltaTs, calcBeatsPerDeltaMs);

        mData = data;
    }

    @Nullable
    private Integer getZoneIndex(@NonNull ZoneTracker.ZoneDef[] zoneDefs) {
        // Uses the current rate from the base class; null means no zone can be given yet, and the
        // caller returns Waiting.
        Double hrBpm = getHeartrateBpm();

        if (hrBpm == null)
            return null;

        // The first matching zone in array order wins. With an empty array the fallback returns
        // -1.
        for (int i = 0; i < zoneDefs.length; i++) {
            ZoneTracker.ZoneDef zoneDef = zoneDefs[i];
            if (zoneDef.isInZone(hrBpm))
                return i;
        }
        // In no zone, treated as the last zone
        return zoneDefs.length - 1;
    }

    @Override
    public String toString() {
        return "StdHeartrateProcessor []";
    }

}
