/*
 * Immutable power reading that holds instantaneous watts, accumulated work in joules and the
 * accumulation period in milliseconds. It exposes these both as raw numbers and as Power, Work and
 * TimePeriod values, so one object serves as both BikePower.Data and GenericPower.Data.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.Power;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.datatypes.Work;
import com.ralrevio.connector.capabilities.BikePower;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.GenericPower;

public class BikePowerData extends CapabilityData implements BikePower.Data, GenericPower.Data {

    private final double powerWatts;

    private final double accumWorkJoules;

    private final long accumPeriodMs;

    /**
     * The units are watts, joules and milliseconds, and no argument is range-checked, so negative
     * or zero values pass through unchanged.
     */
    public BikePowerData(long timeMs, double power, double work, long workPeriod) {
        super(timeMs);

        powerWatts = power;

        accumWorkJoules = work;

        accumPeriodMs = workPeriod;
    }

    @NonNull
    @Override
    public Work getAccumulatedWork() {
        return Work.fromJoules(accumWorkJoules);
    }

    /**
     * @return double
     */
    @Override
    public double getAccumulatedWorkJoules() {
        return accumWorkJoules;
    }

    @NonNull
    @Override
    public TimePeriod getAccumulationPeriod() {
        return TimePeriod.fromMs(accumPeriodMs);
    }

    /**
     * @return long
     */
    @Override
    public long getAccumulationPeriodMs() {
        return accumPeriodMs;
    }

    /**
     * @return Power
     */
    @NonNull
    @Override
    public Power getInstantaneousPower() {
        // This and getPower return the same wattage, one for each implemented interface.
        return Power.fromWatts(powerWatts);
    }

    @NonNull
    @Override
    public Power getPower() {
        return Power.fromWatts(powerWatts);
    }

    /**
     * @return double
     */
    @Override
    public double getPowerWatts() {
        return powerWatts;
    }

    @Override
    public String toString() {
        // The line prints the period and the timestamp as bare millisecond numbers, with no unit
        // suffix.
        return "BikePowerData [" + powerWatts + "W " + accumWorkJoules + "J " + accumPeriodMs + " " + getTimeMs() + "]";
    }
}
