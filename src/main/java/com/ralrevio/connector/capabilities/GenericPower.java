package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.Power;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.datatypes.Work;

public interface GenericPower extends Capability {

    /**
     * Each value comes twice: as a typed object and as a raw double or long in watts, joules or
     * milliseconds. Average power over the period follows from work over time, e.g. 3000 J over
     * 10000 ms is 300 W.
     */
    public interface Data extends Capability.Data {

        // INSTANTANEOUS - value at this moment
        // AVERAGED - value over the AccumulationPeriod

        /** Instantaneous Power. */
        @NonNull
        Power getPower();

        /** Instantaneous Power. */
        double getPowerWatts();

        /** Work accumulated over the getAccumulationPeriod(). */
        @NonNull
        Work getAccumulatedWork();

        /** Work accumulated over the getAccumulationPeriod(). */
        double getAccumulatedWorkJoules();

        /** Over what period was the work accumulated (can be large after a power dropout). */
        @NonNull
        TimePeriod getAccumulationPeriod();

        /** Over what period was the work accumulated (can be large after a power dropout). */
        long getAccumulationPeriodMs();
    }

    public interface Listener {

        /** New Power data is being streamed from the device. */
        void onPowerData(@NonNull Data powerData);
    }

    /**
     * Has no nullness annotation, so callers should allow for a null result.
     */
    Data getPowerData();

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);
}
