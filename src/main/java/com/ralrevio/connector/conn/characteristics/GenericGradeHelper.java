/*
 * Reads the grade angle from gym-connect measurement packets and ignores packets that do not carry
 * one. Each grade becomes a timestamped snapshot that is stored under the ML lock and posted to
 * listeners through mCallbackHandler. The GenericGrade capability is registered only when a packet
 * actually includes a grade.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.GenericGrade;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCMeasurementPacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class GenericGradeHelper extends CharacteristicHelper implements GenericGrade {

    @NonNull private static final Logger L = new Logger("GenericGradeHelper");

    /**
     * Guards the latest grade snapshot, which is shared by process_GCMeasurementPacket and
     * getGradeData.
     */
    @NonNull private final MustLock ML = new MustLock();

    @NonNull private final CopyOnWriteArraySet<GenericGrade.Listener> mListeners = new CopyOnWriteArraySet<>();

    private static class MustLock {
        @Nullable GenericGrade.Data data;
    }

    public GenericGradeHelper(@NonNull Observer observer) {
        super(observer);
    }

    @Override // GenericGrade
    public void addListener(@NonNull Listener listener) {
        mListeners.add(listener);
    }

    @Nullable @Override // GenericGrade
    public GenericGrade.Data getGradeData() {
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

    @Override  // GenericGrade
    public void removeListener(@NonNull Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    private void notifyGradeData(@NonNull final GenericGrade.Data data) {
        L.v("notifyGradeData", data);

        // With no listeners, nothing is posted; the snapshot is still available from getGradeData.
        if (mListeners.isEmpty()) {
            return;
        }
        
        // Listener calls happen later on the handler, outside the ML lock held by the caller.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                // The set is read when the Runnable runs, so it reflects the listeners added or
                // removed after the post.
                for (Listener listener : mListeners) {
                    listener.onGradeData(data);
                }
            }
        });
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // GCMeasurementPacket processing
    //////////////////////////////////////////////////////////////////////////////////////////////

    private void process_GCMeasurementPacket(@NonNull GCMeasurementPacket packet) {
        // The cast assumes the packet stores grade as an Angle.
        final Angle grade = (Angle) packet.getValue(FEMeasurement.FEMeasurementDataType.GRADE);

        // A packet without grade is dropped silently, which keeps the earlier snapshot and leaves
        // the capability unregistered.
        if (grade == null) {
            return;
        }

        synchronized (ML) {
            registerCapability(Capability.CapabilityType.GenericGrade);

            // Each grade replaces the previous snapshot; listeners get the same object that
            // getGradeData returns until the next grade arrives.
            ML.data = new GradeCapabilityData(packet.getTimeMs(), grade);
            notifyGradeData(ML.data);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // GradeCapabilityData
    //////////////////////////////////////////////////////////////////////////////////////////////

    private static class GradeCapabilityData implements GenericGrade.Data {

        final long timeMs;
        @NonNull final Angle grade;
        /**
         * Created lazily by getTime from timeMs and cached on first use.
         */
        @Nullable TimeInstant time;

        private GradeCapabilityData(long timeMs, @NonNull Angle grade) {
            this.timeMs = timeMs;
            this.grade = grade;
        }

        @NonNull @Override // GenericGrade.Data
        public Angle getGrade() {
            return grade;
        }

        @NonNull @Override @Deprecated // GenericGrade.Data
        public TimeInstant getTime() {
            // The conversion happens once; later calls return the cached instance.
            if (time == null) {
                time = TimeInstant.fromMs(timeMs);
            }
            return time;
        }

        @Override // GenericGrade.Data
        public long getTimeMs() {
            return timeMs;
        }

        @Override
        public String toString() {
            // Uses getTimeMs, so the string shows the raw packet time in milliseconds.
            return "GradeGenericData [" + getTimeMs() + " " + grade + "]";
        }

    }

}
