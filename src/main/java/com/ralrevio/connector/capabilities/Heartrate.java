package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimePeriod;

public interface Heartrate extends Capability {

    public interface Data extends Capability.Data {

        /** The instant BPM (as fast as ANT says). */
        @NonNull
        Rate getHeartrate();

        /** The current average BPM over the AccumulationPeriod (until reset). */
        @NonNull
        Rate getAvgHeartrate();

        /** The current instant BPM (as fast as ANT says). */
        int getHeartrateBpm();

        /** The current average BPM over the AccumulationPeriod (until reset). */
        int getAvgHeartrateBpm();

        /** Number of beats accumulated since connection or last reset. */
        double getAccumulatedBeats();

        /** Over what period was the heart beats accumulated (can be large after a HR drop-out). */
        @NonNull
        TimePeriod getAccumulationPeriod();

        /**
         * This float beat count has its own period, next to the double getAccumulatedBeats pair.
         * Average rate is count over period, e.g. 150 beats over 60 s is 150 bpm.
         */
        float getAccumBeatCount();

        @NonNull
        TimePeriod getAccumBeatCountPeriod();
    }

    public interface Listener {

        /** The heart rate has changed. */
        void onHeartrateData(@NonNull Data heartrateData);

        /** Heart Rate has been reset. */
        void onHeartrateDataReset();
    }

    /**
     * Has no nullness annotation, so callers should allow for a null result.
     */
    Data getHeartrateData();

    /**
     * Accumulated beats and the average restart from here, and listeners are told through
     * onHeartrateDataReset.
     */
    void resetHeartrateData();

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);
}
