package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Interface contract for a device that supports Crank Revolution data.
 */
public interface CrankRevs {

    /**
     * Two getter pairs, getAccumCrankRevs/getAccumulatedCrankRevs and
     * getAccumCrankRevsPeriod/getAccumulationPeriod, cover the accumulated count and its period.
     */
    public interface Data extends Capability.Data {
        /**
         * An int, while the accumulated totals below are long.
         */
        int getCrankRevs();

        long getAccumCrankRevs();

        long getAccumulatedCrankRevs();

        @NonNull
        TimePeriod getAccumCrankRevsPeriod();

        @NonNull
        TimePeriod getAccumulationPeriod();

        /**
         * Accumulation period as a long count of milliseconds.
         */
        long getAccumulationPeriodMs();

        /** @return the device time of the data */
        long getDeviceTimeMs();

        /** @return an estimation of the current cadence */
        @NonNull
        AngularSpeed getCrankSpeed();
    }

    public interface Listener {
        public void onCrankRevsData(@NonNull Data data);
    }
    
    /**
     * @return null if data has not been received.
     */
    @Nullable
    public Data getCrankRevsData();

    /**
     * Add a Listener for Crank Rev data notifications from this BTLE device.
     * <p>
     * It is safe to add a listener multiple times.
     * 
     * @param listener to add
     */
    public void addListener(@NonNull Listener listener);

    /** Default of {@link #AUTO_ZERO} */
    public void setCrankRevsAutoZeroTime(@NonNull TimePeriod autoZeroTime);

    /**
     * Remove a Listener.
     * <p>
     * It is safe to remove a non-existent or already removed listener.
     * 
     * @param listener to remove
     */
    public void removeListener(@NonNull Listener listener);

    /**
     * Default auto-zero time of 3 seconds, as referenced by setCrankRevsAutoZeroTime.
     */
    @NonNull
    public static final TimePeriod AUTO_ZERO = TimePeriod.fromSeconds(3.0);

}
