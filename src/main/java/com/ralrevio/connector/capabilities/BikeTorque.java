package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.Power;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.datatypes.Torque;

/**
 * Interface contract for a device that supports Bike Torque data.
 */
public interface BikeTorque extends Capability {
    /**
     * UNKNOWN is neither crank nor wheel, so isCrank and isWheel both return false for it.
     */
    public enum TorqueSource {
        CRANK,
        UNKNOWN,
        WHEEL;

        public boolean isCrank() {
            return this == CRANK;
        }

        public boolean isWheel() {
            return this == WHEEL;
        }
    }

    public interface Data extends Capability.Data {
        /** The period of time during which {@link #getAccumulatedTorque} was calculated. */
        @NonNull
        TimePeriod getAccumulatedTorquePeriod();

        /**
         * Same period as getAccumulatedTorquePeriod, as a long count of milliseconds.
         */
        long getAccumulatedTorquePeriodMs();

        /** The total torque calculated over the accumulation period. */
        @NonNull
        Torque getAccumulatedTorque();

        /**
         * Accumulated torque in newton metres.
         */
        double getAccumulatedTorqueNm();

        /** The optional source of the torque data (wheel or crank). */
        @NonNull
        TorqueSource getTorqueSource();

        /** An optional angular speed. */
        @NonNull
        AngularSpeed getAngularSpeed();

        /**
         * Angular speed in radians per second. Power is torque times angular speed; for example,
         * 20 Nm at 10 rad/s is 200 W.
         */
        double getAngularSpeedRadPerSec();

        /** An optional power value calculated from the torque and angular speed. */
        @NonNull
        Power getPower();

        /**
         * Plain-number form of getPower, in watts.
         */
        double getPowerWatts();

        /** The torque at the instantaneous point in time the data was received. */
        @NonNull
        Torque getTorque();

        /**
         * Instantaneous torque in newton metres.
         */
        double getTorqueNm();
    }

    public interface Listener {
        public void onBikeTorqueData(@NonNull Data data);
    }

    /**
     * @return null if data has not been received.
     */
    @Nullable
    public Data getBikeTorqueData();

    /**
     * Add a Listener for Bike Torque data notifications from this BTLE device.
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
