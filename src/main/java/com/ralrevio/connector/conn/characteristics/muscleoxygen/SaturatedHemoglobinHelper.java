/*
 * Extracts the saturated hemoglobin percentage and its optical reading state from each
 * MuscleOxygenPacket. processPacket builds a timestamped snapshot under mMustLock and hands it to
 * onNewData. onNewData registers the SaturatedHemoglobin capability, stores the snapshot and posts
 * it to listeners on mCallbackHandler. getSaturatedHemoglobinData returns the last snapshot
 * stored.
 */
package com.ralrevio.connector.conn.characteristics.muscleoxygen;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.OpticalMeasurementState;
import com.ralrevio.connector.capabilities.SaturatedHemoglobin;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.muscleoxygen.MuscleOxygenPacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class SaturatedHemoglobinHelper extends CharacteristicHelper implements SaturatedHemoglobin {

    private static final Logger L = new Logger("SaturatedHemoglobinHelper");

    /**
     * Copy-on-write set, so changes during a posted iteration are safe to make and duplicates are
     * kept once.
     */
    private final CopyOnWriteArraySet<SaturatedHemoglobin.Listener> mListeners = new CopyOnWriteArraySet<>();

    private static class MustLock {
        /**
         * Guarded by mMustLock and null until the first MuscleOxygenPacket; the field shares its
         * name with the nested data class.
         */
        SaturatedHemoglobin.Data SaturatedHemoglobinData;
    }

    private final MustLock mMustLock = new MustLock();

    public SaturatedHemoglobinHelper(Observer observer) {
        super(observer);
    }

    @Override
    public void addListener(@NonNull SaturatedHemoglobin.Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public SaturatedHemoglobin.Data getSaturatedHemoglobinData() {
        // Returns null before any muscle oxygen packet has been processed.
        synchronized (mMustLock) {
            return mMustLock.SaturatedHemoglobinData;
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        if (packet.isType(Packet.Type.MuscleOxygenPacket)) {
            // The lock spans extraction and onNewData, which re-enters the same monitor; Java
            // monitors are reentrant, so this does not block.
            synchronized (mMustLock) {
                MuscleOxygenPacket muscleOxygenPacket = (MuscleOxygenPacket) packet;
                OpticalMeasurementState opticalMeasurementState =
                        muscleOxygenPacket.getSaturatedHemoglobinPercentReadingState();
                double saturatedHemoglobinPercent = muscleOxygenPacket.getSaturatedHemoglobinPercent();
                // The percentage is kept whatever its reading state, so the state travels
                // alongside the value.
                onNewData(new SaturatedHemoglobinData(muscleOxygenPacket.getTimeMs(), opticalMeasurementState, saturatedHemoglobinPercent));
            }
        }
    }

    private void onNewData(SaturatedHemoglobin.Data SaturatedHemoglobinData) {
        // Registration comes before the store and, because the caller already holds mMustLock,
        // also runs under the lock.
        registerCapability(Capability.CapabilityType.SaturatedHemoglobin);
        synchronized (mMustLock) {
            mMustLock.SaturatedHemoglobinData = SaturatedHemoglobinData;
            // Posting while holding the lock keeps notifications in update order.
            notifySaturatedHemoglobinData(SaturatedHemoglobinData);
        }
    }

    @Override
    public void removeListener(@NonNull SaturatedHemoglobin.Listener listener) {
        mListeners.remove(listener);
    }

    private void notifySaturatedHemoglobinData(final SaturatedHemoglobin.Data SaturatedHemoglobinData) {
        L.v("notifySaturatedHemoglobinData", SaturatedHemoglobinData);
        // Skips posting when nobody is listening.
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                // Listeners are called on the callback handler's thread with the snapshot captured
                // when the update was posted.
                for (SaturatedHemoglobin.Listener listener : mListeners) {
                    listener.onSaturatedHemoglobinData(SaturatedHemoglobinData);
                }
            }
        });
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    /**
     * Immutable snapshot given to listeners and returned by getSaturatedHemoglobinData.
     */
    private static class SaturatedHemoglobinData extends CapabilityData implements SaturatedHemoglobin.Data {

        private final double saturatedHemoglobinPercent;

        @NonNull
        private final OpticalMeasurementState opticalMeasurementState;

        public SaturatedHemoglobinData(long timestamp, @NonNull OpticalMeasurementState opticalMeasurementState,
                                       double saturatedHemoglobinPercent) {
            super(timestamp);
            this.opticalMeasurementState = opticalMeasurementState;
            this.saturatedHemoglobinPercent = saturatedHemoglobinPercent;
        }

        @Override
        @NonNull
        public OpticalMeasurementState getOpticalMeasurementState() {
            return opticalMeasurementState;
        }

        @Override
        public double getSaturatedHemoglobinPercent() {
            return saturatedHemoglobinPercent;
        }

        @Override
        public String toString() {
            // Only the percentage is printed; the reading state is omitted.
            return "SaturatedHemoglobin.Data" +
                    " [" + saturatedHemoglobinPercent + "]";
        }

    }

}
