/*
 * Turns heart-rate values from HRM packets and from gym-connection measurement packets into
 * Heartrate.Data snapshots that hold the current rate, an average rate, accumulated beats and the
 * accumulation period. processPacket pulls out the bpm value, and processHeartrateBpm drops values
 * outside 1 to 229. Valid values go into an Integrator, which is created on the first valid value;
 * the capability is registered at that same moment. Each snapshot is stored in MustLock under its
 * monitor and posted to listeners through mCallbackHandler. resetHeartrateData resets the
 * integrator and posts a reset event to the listeners.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.Heartrate;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCMeasurementPacket;
import com.ralrevio.connector.packets.hrm.HRM_Packet;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * HRM related packets
 */
public class HRM_Helper extends CharacteristicHelper implements Heartrate {

    /**
     * Immutable snapshot; getAccumBeatCount and getAccumulatedBeats return the same count as float
     * and double, and getAccumBeatCountPeriod and getAccumulationPeriod return the same period.
     */
    private static class HeartrateData extends CapabilityData implements Heartrate.Data {

        final int heartrateBpm;
        final int avgHeartrateBpm;
        final double accumBeats;
        final long accumPeriodMs;

        HeartrateData(long timeMs,
                int heartrateBpm, int avgHeartrateBpm, double accumBeats, long accumPeriodMs) {
            super(timeMs);
            this.heartrateBpm = heartrateBpm;
            this.avgHeartrateBpm = avgHeartrateBpm;
            this.accumBeats = accumBeats;
            this.accumPeriodMs = accumPeriodMs;
        }

        @Override
        public float getAccumBeatCount() {
            return (float) accumBeats;
        }

        @Override
        @NonNull
        public TimePeriod getAccumBeatCountPeriod() {
            return TimePeriod.fromMs(accumPeriodMs);
        }

        @Override
        public double getAccumulatedBeats() {
            return accumBeats;
        }

        @Override
        @NonNull
        public TimePeriod getAccumulationPeriod() {
            return TimePeriod.fromMs(accumPeriodMs);
        }

        @Override
        @NonNull
        public Rate getAvgHeartrate() {
            return Rate.fromEventsPerMinute(avgHeartrateBpm);
        }

        @Override
        public int getAvgHeartrateBpm() {
            return avgHeartrateBpm;
        }

        @Override
        @NonNull
        public Rate getHeartrate() {
            return Rate.fromEventsPerMinute(heartrateBpm);
        }

        @Override
        public int getHeartrateBpm() {
            return heartrateBpm;
        }

        @Override
        public String toString() {
            return "Heartrate.Data [bpm=" + heartrateBpm + " avg=" + avgHeartrateBpm +
                    " accumBeats=" + accumBeats + " accumPeriodMs=" + accumPeriodMs + " " +
                    getTimeMs() +
                    "]";
        }
    }

    private static final class MustLock {

        /**
         * Null until the first valid heart rate arrives, so getHeartrateData returns null until
         * then.
         */
        Heartrate.Data data;

        // Calculated HR w/ delta avg
        Integrator heartrateBpm;
    }

    @NonNull
    private static final Logger logger = new Logger("HRM_Helper");

    // Listeners are notified of heartrate events
    @NonNull
    private final CopyOnWriteArraySet<Heartrate.Listener> mListeners =
            new CopyOnWriteArraySet<>();

    // All data must be synchronized
    @NonNull
    private final MustLock mustLock = new MustLock();

    /**
     * Instantiate new HRM_Helper.
     * @param observer
     * Must be notified of capability
     */
    public HRM_Helper(@NonNull Observer observer) {
        super(observer);
    }

    // *********************************************************************************************
    // CAPABILITY
    // *********************************************************************************************

    @Override
    public void addListener(@NonNull Heartrate.Listener listener) {
        mListeners.add(listener);
    }

    @Override
    @Nullable
    public Heartrate.Data getHeartrateData() {
        synchronized (mustLock) {
            return mustLock.data;
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        // The packet's reception time is used as the integrator timestamp for both packet kinds.
        long timeMs = packet.getTimeMs();

        switch (packet.getType()) {
            case HRM_Packet:
                processHeartrateBpm(timeMs, ((HRM_Packet) packet).getHeartrate());
                break;
            case GCMeasurementPacket:
                // A measurement packet without a heart rate is skipped without logging; the HRM
                // path always passes its value on to the range check.
                Integer heartrateBpm = (Integer) ((GCMeasurementPacket) packet)
                        .getValue(FEMeasurement.FEMeasurementDataType.HEARTRATE_BPM);
                if (heartrateBpm != null) {
                    processHeartrateBpm(timeMs, heartrateBpm);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void removeListener(@NonNull Heartrate.Listener listener) {
        mListeners.remove(listener);
    }

    // *********************************************************************************************
    // INTERNALS
    // *********************************************************************************************

    /**
     * Notify all listeners of heartrate data.
     * 
     * @param hrData
     * The new data
     */
    private void notifyHeartrateData(@NonNull final Heartrate.Data hrData) {
        logger.v("notifyHeartrateData", hrData);

        if (mListeners.isEmpty()) {
            return;
        }

        // Listeners run later on the handler's thread, not on the thread that processed the
        // packet.
        mCallbackHandler.post(new Runnable() {
            public void run() {
                for (Heartrate.Listener listener : mListeners) {
                    listener.onHeartrateData(hrData);
                }
            }
        });
    }

    /**
     * Called when a heartrate is received.
     * 
     * @param timeMs
     * The time the packet was received
     * @param heartrateBpm
     * The received heartrate
     */
    private void processHeartrateBpm(long timeMs, int heartrateBpm) {
        // Accepts 1 to 229 bpm; 0, negative values and 230 or more are logged and leave all state
        // unchanged.
        if (0 < heartrateBpm && heartrateBpm < 230) {

            final Heartrate.Data hrData;

            synchronized (mustLock) {
                // The first valid value seeds the integrator with that rate and time. The
                // capability is registered only on this branch, inside the lock.
                if (mustLock.heartrateBpm == null) {
                    mustLock.heartrateBpm = new Integrator(Integrator.RateType.PER_MINUTE, heartrateBpm, timeMs);
                    registerCapability(Capability.CapabilityType.Heartrate);
                } else {
                    mustLock.heartrateBpm.registerRate(heartrateBpm, timeMs);
                }

                // The average is truncated by the int cast, so an average of 72.9 is reported as
                // 72.
                int avgHeartrateBpm = (int) mustLock.heartrateBpm.getAvgRate();

                double accumBeats = mustLock.heartrateBpm.getAccumulatedEvents();
                long accumPeriodMs = mustLock.heartrateBpm.getAccumulationTimeMs();

                // Stores the snapshot and keeps a reference for the notification that is sent
                // after the lock is released.
                mustLock.data = hrData = new HeartrateData(timeMs, heartrateBpm, avgHeartrateBpm, accumBeats, accumPeriodMs);
            }

            notifyHeartrateData(hrData);
        } else {
            logger.d("processHeartrateBpm ignoring heartrate", heartrateBpm);
        }
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    @Override
    public void resetHeartrateData() {
        synchronized (mustLock) {
            // The Integrator object is kept, so the next value goes through registerRate and the
            // capability is not registered again; mustLock.data is left as it was.
            if (mustLock.heartrateBpm != null) {
                mustLock.heartrateBpm.reset();
            }
        }

        // The reset event is posted even if no heart rate has arrived yet and there was no
        // integrator to reset.
        if (mListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            public void run() {
                for (Heartrate.Listener listener : mListeners) {
                    listener.onHeartrateDataReset();
                }
            }
        });
    }
}
