/*
 * Turns one side's gear-selection data (front or rear) into gear index and gear count values, and
 * keeps the stored per-sensor gear config in step with the count the sensor reports. The
 * constructor picks the data types from the gear type and checks for data once; each onPoll call
 * checks again. checkNewData accepts only samples newer than the last accepted one, updates the
 * cached Known values, notifies them as instant data and records the sample in mData. getValue
 * answers only from those cached values, giving Waiting when none is set.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.connector.capabilities.GearSelection;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.cfg.bike.gear.StdBikeGearCfg;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.stdworkout.StdValue;

public abstract class StdGearSelectionProcessor extends StdProcessor {

    @NonNull
    private final GearSelection mCap;
    @NonNull
    private final GearSelection.GearType mGearType;

    @NonNull
    private final CruxDefn mCruxDefnGearIndex;
    @NonNull
    private final CruxDefn mCruxDefnGearCount;

    /**
     * Gear count last read from or written to the stored config; null until the first positive
     * count arrives, so the config is read at most once per processor.
     */
    @Nullable
    private Integer mGearCountFromCfg = null;

    /**
     * Set only by checkNewData; null before the first status or after a sample without a status,
     * which makes getValue return Waiting.
     */
    @Nullable
    private StdValue.Known mGearIndexValue;
    @Nullable
    private StdValue.Known mGearCountValue;

    // DATA

    @Nullable
    private GearSelection.Data mData;

    // CTRS

    public StdGearSelectionProcessor(@NonNull Parent parent, @NonNull GearSelection cap, @NonNull GearSelection.GearType gearType) {
        super(parent);

        mCap = cap;

        CruxDefn cruxDefnGearIndex = null;
        CruxDefn cruxDefnGearCount = null;

        // Only FRONT and REAR are mapped, each to its own GEAR_INDEX and GEAR_COUNT instant type.
        switch (gearType) {
            case FRONT:
                cruxDefnGearIndex = CruxDefn.instant(CruxDataType.GEAR_INDEX_FRONT);
                cruxDefnGearCount = CruxDefn.instant(CruxDataType.GEAR_COUNT_FRONT);
                break;
            case REAR:
                cruxDefnGearIndex = CruxDefn.instant(CruxDataType.GEAR_INDEX_REAR);
                cruxDefnGearCount = CruxDefn.instant(CruxDataType.GEAR_COUNT_REAR);
                break;
        }

        mCruxDefnGearIndex = cruxDefnGearIndex;
        mCruxDefnGearCount = cruxDefnGearCount;
        mGearType = gearType;

        // Checks once at construction, so data the capability already holds is available before
        // the first poll.
        checkNewData();
    }

    // PUBLIC API

    @Override
    @Nullable
    public StdValue getValue(@NonNull CruxDefn defn) {
        final CruxDataType cruxDataType = defn.getCruxDataType();

        // Matches on data type alone, so any defn with the gear index type gets the same cached
        // value.
        if (cruxDataType == mCruxDefnGearIndex.getCruxDataType()) {
            return (mGearIndexValue != null) ? mGearIndexValue : StdValue.Waiting(defn);
        }

        if (cruxDataType == mCruxDefnGearCount.getCruxDataType()) {
            return (mGearCountValue != null) ? mGearCountValue : StdValue.Waiting(defn);
        }

        // Null tells the caller this processor does not supply the requested type.
        return null;
    }

    // StdProcessor

    @Override
    public void onPoll(long tick) {
        super.onPoll(tick);
        checkNewData();
    }

    // PRIVATE

    private void checkNewData() {

        final GearSelection.Data gearSelectionData = mCap.getGearSelectionData();

        // No sample yet, so the previous values are kept.
        if (gearSelectionData == null) {
            return;
        }

        if (mData != null) {
            final long newDataTimeMs = gearSelectionData.getTimeMs();
            final long oldDataTimeMs = mData.getTimeMs();

            // Only strictly newer samples are handled; with old 1000 ms and new 1000 ms the sample
            // is skipped as already seen.
            if (newDataTimeMs <= oldDataTimeMs) {
                return;
            }
        }

        final int sensorId = getSensorId();
        final long timeMs = gearSelectionData.getTimeMs();

        final GearSelection.GearStatus status = gearSelectionData.getStatus(mGearType);

        if (status != null) {
            final int gearIndex = status.getGearIndex();

            mGearIndexValue = StdValue.Known(mCruxDefnGearIndex, timeMs, gearIndex);
            checkNotifyInstantData(mCruxDefnGearIndex.getCruxDataType(), timeMs, gearIndex);

            final int gearCount = status.getGearCount();

            // A count of zero or less is treated as unknown: the count value is cleared but the
            // index is still published.
            if (gearCount > 0) {
                mGearCountValue = StdValue.Known(mCruxDefnGearCount, timeMs, gearCount);
                checkNotifyInstantData(mCruxDefnGearCount.getCruxDataType(), timeMs, gearCount);

                if (mGearCountFromCfg == null) {
                    final StdBikeGearCfg gearCfg = StdCfgManager.get().getSensorStdBikeGearCfg(null, sensorId, mGearType);
                    mGearCountFromCfg = gearCfg.getGearCount();
                }

                // The Integer is unboxed for a numeric comparison. With config 11 and sensor 12,
                // the config is replaced by a default for 12 gears and the cache becomes 12, so
                // later samples reporting 12 do not write it again.
                if (mGearCountFromCfg != gearCount) {
                    L().w("checkNewData gearCountFromApi=", gearCount, "gearCountFromCfg=", mGearCountFromCfg, "update cfg");

                    final boolean isFront = mGearType.isFront();
                    final StdBikeGearCfg gearCfg = StdBikeGearCfg.createDefault(isFront, gearCount);
                    StdCfgManager.get().setSensorStdBikeGearCfg(null, sensorId, mGearType, gearCfg);
                    mGearCountFromCfg = gearCount;
                }

            } else {
                mGearCountValue = null;
            }

        } else {
            mGearIndexValue = null;
            mGearCountValue = null;
        }

        // Stored even when the status was null, so the time check still moves forward.
        mData = gearSelectionData;
    }
}
