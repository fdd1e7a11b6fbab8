/*
 * Derives cadence data from gym-connect measurement packets. Each packet must carry a cadence
 * rate, a cumulative movement count and the elapsed workout time, or it is dropped. Across
 * packets, the increases in movements and in elapsed time are added to running totals; the first
 * sample and any decrease are skipped. Each valid packet produces a snapshot with the current rate
 * and those totals. The snapshot is stored under ML and posted to listeners through
 * mCallbackHandler.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.GenericCadence;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCMeasurementPacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class GenericCadenceHelper extends CharacteristicHelper implements GenericCadence {

    @NonNull private static final Logger L = new Logger("GenericCadenceHelper");

    @NonNull private final MustLock ML = new MustLock();

    @NonNull private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

    /**
     * Holds the raw values from the previous packet (-1 means none seen yet) and the running
     * totals built from them. Nothing in this class resets the totals.
     */
    private static class MustLock {
        @Nullable GenericCadence.Data data;
        double lastMovements = -1;
        double accumMovements = 0;

        long lastTimeMs = -1;
        long accumTimeMs = 0;
    }

    public GenericCadenceHelper(@NonNull Observer observer) {
        super(observer);
    }

    @Override // GenericCadence
    public void addListener(@NonNull Listener listener) {
        mListeners.add(listener);
    }

    @Nullable @Override // GenericCadence
    public GenericCadence.Data getCadenceData() {
        synchronized (ML) {
            return ML.data;
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        final Packet.Type packetType = packet.getType();
        switch (packetType) {
            case GCMeasurementPacket:
                process_GCMeasurementPacket((GCMeasurementPacket) packet);
                break;

            default:
                break;
        }
    }

    @Override  // GenericCadence
    public void removeListener(@NonNull Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    private void notifyCadenceData(@NonNull final GenericCadence.Data data) {
        L.v("notifyCadenceData", data);

        if (mListeners.isEmpty()) {
            return;
        }
        
        // Posting moves listener calls off the thread that holds ML, so they run after
        // process_GCMeasurementPacket has released the lock.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onCadenceData(data);
                }
            }
        });
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // GCMeasurementPacket processing
    //////////////////////////////////////////////////////////////////////////////////////////////

    private void process_GCMeasurementPacket(@NonNull GCMeasurementPacket packet) {
        // The casts assume the packet stores these measurement types as Rate, Integer and
        // TimePeriod.
        final Rate rpm = (Rate) packet.getValue(FEMeasurement.FEMeasurementDataType.CADENCE);
        Integer movements = (Integer) packet.getValue(FEMeasurement.FEMeasurementDataType.MOVEMENTS);
        TimePeriod period = (TimePeriod) packet.getValue(FEMeasurement.FEMeasurementDataType.ELAPSED_WORKOUT_TIME);

        // An incomplete packet is logged and leaves every counter and the stored snapshot
        // untouched.
        if (rpm == null ||
                movements == null ||
                period == null) {
            L.e("process_GCMeasurementPacket insufficient data", rpm, movements, period);
            return;
        }

        synchronized (ML) {
            // Accumulate the changes in the cumulative values, skipping the first sample and rollovers
            if (!(ML.lastMovements < 0) && !(movements < ML.lastMovements)) {
                double delta = movements - ML.lastMovements;
                ML.accumMovements += delta;
            }
            ML.lastMovements = movements;

            long timeMs = period.asMs();
            // The same rule applies to time: 60000 ms followed by 61000 ms adds 1000. A smaller
            // elapsed time adds nothing and becomes the new base.
            if (ML.lastTimeMs >= 0 && timeMs >= ML.lastTimeMs) {
                long deltaMs = timeMs - ML.lastTimeMs;
                ML.accumTimeMs += deltaMs;
            }
            ML.lastTimeMs = timeMs;

            // Registered on every complete packet, so the capability appears only once usable
            // cadence data exists.
            registerCapability(Capability.CapabilityType.GenericCadence);

            long packetTimeMs = packet.getTimeMs();
            // The movement total only ever grows by whole-number differences, so the int cast
            // drops no fraction. The snapshot takes its time from the packet, not from the
            // accumulated period.
            ML.data = new CadenceCapabilityData(packetTimeMs, rpm, (int) ML.accumMovements, TimePeriod.fromMs(ML.accumTimeMs));
            notifyCadenceData(ML.data);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // CadenceCapabilityData
    //////////////////////////////////////////////////////////////////////////////////////////////

    private static class CadenceCapabilityData implements GenericCadence.Data {

        final long timeMs;
        @NonNull final Rate cadence;
        final int movements;
        @NonNull final TimePeriod period;
        /**
         * Built lazily by getTime from timeMs and cached on first use.
         */
        @Nullable TimeInstant time;

        private CadenceCapabilityData(long timeMs, @NonNull Rate cadence, int movements, @NonNull TimePeriod period) {
            this.timeMs = timeMs;
            this.cadence = cadence;
            this.movements = movements;
            this.period = period;
        }

        @Override // GenericCadence.Data
        public int getAccumulatedMovements() {
            return movements;
        }

        @NonNull @Override // GenericCadence.Data
        public TimePeriod getAccumulationPeriod() {
            return period;
        }

        @NonNull @Override // GenericCadence.Data
        public Rate getCadence() {
            return cadence;
        }

        @NonNull @Override @Deprecated // GenericCadence.Data
        public TimeInstant getTime() {
            // The conversion happens once; later calls return the cached instance.
            if (time == null) {
                time = TimeInstant.fromMs(timeMs);
            }
            return time;
        }

        @Override // GenericCadence.Data
        public long getTimeMs() {
            return timeMs;
        }

        @Override
        public String toString() {
            return "CadenceGenericData [" + timeMs + " " + cadence + " " + movements + " " + period.asMs() + "]";
        }

    }
}
