package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Power;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.datatypes.Work;

/**
 * Interface contract for a device that supports Bike Power data.
 */
public interface BikePower extends Capability {

    /**
     * Each value comes both as a typed object and as a plain number in a fixed unit. The object
     * getters never return null.
     */
    public interface Data extends Capability.Data {
        @NonNull
        Power getPower();

        /**
         * Plain-number form of getPower, in watts.
         */
        double getPowerWatts();

        /** An optional power value that is the instantaneous power. May be equal to {@link #getPower()}. */
        @NonNull
        Power getInstantaneousPower();

        /** The period of time during which {@link #getAccumulatedWork} was calculated. */
        @NonNull
        TimePeriod getAccumulationPeriod();

        /**
         * Accumulation period as a long count of milliseconds.
         */
        long getAccumulationPeriodMs();

        /** The total work calculated over the accumulation {@link #getAccumulationPeriod}. */
        @NonNull
        Work getAccumulatedWork();

        /**
         * Accumulated work in joules. Dividing it by the period in seconds gives average power;
         * for example, 6000 J over 30000 ms is 200 W.
         */
        double getAccumulatedWorkJoules();
    }

    public interface Listener {
        public void onBikePowerData(@NonNull Data data);
    }

    /**
     * @return null if data has not been received.
     */
    @Nullable
    public Data getBikePowerData();

    /**
     * Add a Listener for Bike Power data notifications from this BTLE device.
     * <p>
     * It is safe to add a listener multiple times.
     * 
     * @param listener to add
     */
    public void addListener(@NonNull Listener listener);

    /**
     * Remove a Listener.
     * <p>
     * It is safe to remove a non-existent or already removed listener.
     * 
     * @param listener to remove
     */
    public void removeListener(@NonNull Listener listener);

}
