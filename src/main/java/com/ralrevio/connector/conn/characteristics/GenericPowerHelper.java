/*
 * Turns gym-connection measurement packets into power readings that carry running totals of work
 * and elapsed time, keeps the latest reading, and hands it to registered listeners. processPacket
 * sends only GCMeasurementPacket packets on to processGCMeasurementPacket. That method reads
 * power, energy and elapsed workout time, adds the energy and time deltas to the totals held in
 * MustLock, and builds an immutable GenericPowerData. All totals and the latest reading are read
 * and written under the MustLock monitor. Listeners sit in a copy-on-write set and are called
 * later on mCallbackHandler rather than on the thread that delivered the packet.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Energy;
import com.ralrevio.common.datatypes.Power;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.datatypes.Work;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.GenericPower;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCMeasurementPacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class GenericPowerHelper extends CharacteristicHelper implements GenericPower {

    /**
     * Holds all mutable state; every read and write happens inside synchronized (mustLock), which
     * keeps the last-value and total pairs consistent with each other.
     */
    private static final class MustLock {

        @Nullable
        GenericPower.Data data;

        /**
         * A value of -1 means no energy sample yet, so the first packet only sets the baseline and
         * adds nothing to accumWorkJoules.
         */
        double lastWorkJoules = -1.0;
        double accumWorkJoules = 0.0;
        /**
         * Same sentinel for time: -1 until the first packet, so the first elapsed time is taken as
         * the baseline, not as a delta.
         */
        long lastTimeMs = -1;
        long accumTimeMs = 0;
    }

    /**
     * Immutable snapshot handed to listeners; the accessors only wrap the stored primitives in
     * unit types.
     */
    public static class GenericPowerData extends CapabilityData implements GenericPower.Data {

        final double powerWatts;

        final double workJoules;

        final long periodMs;

        public GenericPowerData(long timeMs, double powerWatts, double workJoules, long periodMs) {
            super(timeMs);
            this.powerWatts = powerWatts;
            this.workJoules = workJoules;
            this.periodMs = periodMs;
        }

        @Override
        @NonNull
        public Work getAccumulatedWork() {
            return Work.fromJoules(workJoules);
        }

        @Override
        public double getAccumulatedWorkJoules() {
            return workJoules;
        }

        @Override
        @NonNull
        public TimePeriod getAccumulationPeriod() {
            return TimePeriod.fromMs(periodMs);
        }

        @Override
        public long getAccumulationPeriodMs() {
            return periodMs;
        }

        @Override
        @NonNull
        public Power getPower() {
            return Power.fromWatts(powerWatts);
        }

        @Override
        public double getPowerWatts() {
            return powerWatts;
        }

        @Override
        public String toString() {
            return "PowerGenericData [" +
                    getTimeMs() + " " +
                    powerWatts + "W " +
                    workJoules + "J " +
                    periodMs + "]";
        }
    }

    @NonNull
    private static final Logger logger = new Logger("GenericPowerHelper");

    @NonNull
    private final MustLock mustLock = new MustLock();

    @NonNull
    private final CopyOnWriteArraySet<GenericPower.Listener> mListeners =
            new CopyOnWriteArraySet<>();

    public GenericPowerHelper(@NonNull Observer helperNotifier) {
        super(helperNotifier);
    }

    @Override
    public void addListener(@NonNull GenericPower.Listener listener) {
        mListeners.add(listener);
    }

    @Override
    @Nullable
    public GenericPower.Data getPowerData() {
        synchronized (mustLock) {
            // Stays null until the first packet that carries all three values.
            return mustLock.data;
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        switch (packet.getType()) {
            case GCMeasurementPacket:
                processGCMeasurementPacket((GCMeasurementPacket) packet);
                break;
            default:
                break;
        }
    }

    @Override
    public void removeListener(@NonNull GenericPower.Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    private void notifyPowerData(@NonNull final GenericPower.Data data) {
        logger.v("notifyPowerData", data);
        // Posts nothing when there are no listeners.
        if (mListeners.isEmpty()) {
            return;
        }
        // Delivery runs later on the handler's thread; iterating the copy-on-write set walks a
        // snapshot, so adding or removing a listener during delivery is allowed.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (GenericPower.Listener listener : mListeners) {
                    listener.onPowerData(data);
                }
            }
        });
    }

    private void processGCMeasurementPacket(@NonNull GCMeasurementPacket packet) {
        final Power power = (Power)
                packet.getValue(FEMeasurement.FEMeasurementDataType.POWER);
        final Energy energyParam = (Energy)
                packet.getValue(FEMeasurement.FEMeasurementDataType.ENERGY);
        final TimePeriod timeParam = (TimePeriod)
                packet.getValue(FEMeasurement.FEMeasurementDataType.ELAPSED_WORKOUT_TIME);

        // If any value is missing the whole packet is dropped, and the totals, baselines and
        // latest data stay unchanged.
        if (power == null || energyParam == null || timeParam == null) {
            logger.e("processGCMeasurementPacket insufficient data",
                    power, energyParam, timeParam);
            return;
        }

        final GenericPowerData powerData;

        synchronized (mustLock) {
            double energyJoules = energyParam.asJoules();
            // Only non-decreasing energy is added. Example: last 100 J, new 130 J adds 30 J; a
            // drop to 20 J adds nothing but moves the baseline to 20 J, so a following 50 J adds
            // 30 J.
            if (mustLock.lastWorkJoules >= 0 && energyJoules >= mustLock.lastWorkJoules) {
                double deltaWorkJoules = energyJoules - mustLock.lastWorkJoules;
                mustLock.accumWorkJoules += deltaWorkJoules;
            }
            mustLock.lastWorkJoules = energyJoules;

            long timeMs = timeParam.asMs();
            // Elapsed time follows the same rule: a backwards step adds nothing and only resets
            // the baseline.
            if (mustLock.lastTimeMs >= 0 && timeMs >= mustLock.lastTimeMs) {
                long deltaTimeMs = timeMs - mustLock.lastTimeMs;
                mustLock.accumTimeMs += deltaTimeMs;
            }
            mustLock.lastTimeMs = timeMs;

            // Power is the packet's instantaneous value, not derived from the totals; the
            // timestamp is the packet's, not the device's elapsed time.
            powerData = new GenericPowerData(
                    packet.getTimeMs(), power.asWatts(), mustLock.accumWorkJoules, mustLock.accumTimeMs);
            mustLock.data = powerData;
        }

        // Runs outside the lock on every complete packet, before listeners are notified.
        registerCapability(Capability.CapabilityType.GenericPower);
        notifyPowerData(powerData);
    }
}
