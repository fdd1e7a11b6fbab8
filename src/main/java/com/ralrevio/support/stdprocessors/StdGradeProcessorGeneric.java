/*
 * Polls a generic grade capability and reports each newer sample as GRADE in degrees. Every onPoll
 * call runs checkNewData, which skips missing or not-newer samples, notifies the grade as instant
 * data and keeps the sample. getValue then builds a Known value from that kept sample. Nothing is
 * read at construction, so values appear only after the first poll.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.GenericGrade;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.stdworkout.StdValue;

@SuppressWarnings("FieldCanBeLocal")
public class StdGradeProcessorGeneric extends StdProcessor {
    private static final Logger L = new Logger("StdGradeProcessorGeneric");

    @NonNull
    private final GenericGrade mCap;

    // Data

    @Nullable
    private GenericGrade.Data mData;

    // CTRS

    public StdGradeProcessorGeneric(@NonNull Parent parent, @NonNull GenericGrade cap) {
        super(parent);
        mCap = cap;
    }

    // PUBLIC API

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @Override
    @Nullable
    public StdValue getValue(@NonNull CruxDefn defn) {
        final CruxDataType cruxDataType = defn.getCruxDataType();

        switch (cruxDataType) {
            case GRADE:
                // Before the first accepted sample this returns null rather than Waiting. The time
                // and degrees come from the kept sample, not from the capability's current data.
                return mData != null ? StdValue.Known(defn, mData.getTimeMs(), mData.getGrade().asDegrees()) : null;

            default:
                return null;
        }
    }

    // StdProcessor

    @Override
    public void onPoll(long tick) {
        super.onPoll(tick);
        checkNewData();
    }

    // PRIVATE

    private void checkNewData() {

        final GenericGrade.Data data = mCap.getGradeData();

        if (data == null) {
            return;
        }

        if (mData != null) {
            final long newDataTimeMs = data.getTimeMs();
            final long oldDataTimeMs = mData.getTimeMs();

            // Only strictly newer samples are reported, so a repeated sample with the same time is
            // notified only once.
            if (newDataTimeMs <= oldDataTimeMs) {
                return;
            }
        }

        final long timeMs = data.getTimeMs();
        final double grade = data.getGrade().asDegrees();
        getSensorId();

        checkNotifyInstantData(CruxDataType.GRADE, timeMs, grade);

        // Kept only after notifying, and it becomes the baseline for the next time check.
        mData = data;
    }

    @Override
    public String toString() {
        return "StdGradeProcessorGeneric []";
    }
}
