/*
 * Extracts the total hemoglobin concentration from each MuscleOxygenPacket, together with its
 * optical reading state. processPacket builds a timestamped snapshot under mMustLock and passes it
 * to onNewData. onNewData registers the HemoglobinConcentration capability, stores the snapshot
 * and posts it to listeners on mCallbackHandler. SaturatedHemoglobinHelper reads the same packet
 * type and takes a different pair of fields from it.
 */
package com.ralrevio.connector.conn.characteristics.muscleoxygen;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.HemoglobinConcentration;
import com.ralrevio.connector.capabilities.OpticalMeasurementState;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.muscleoxygen.MuscleOxygenPacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class HemoglobinConcentrationHelper extends CharacteristicHelper implements HemoglobinConcentration {

    private static final Logger L = new Logger("HemoglobinConcentrationHelper");

    /**
     * Copy-on-write set, so listeners may be added or removed while a posted runnable iterates;
     * duplicates are kept once.
     */
    private final CopyOnWriteArraySet<HemoglobinConcentration.Listener> mListeners = new CopyOnWriteArraySet<>();

    private static class MustLock {
        /**
         * Guarded by mMustLock and null until the first MuscleOxygenPacket; the field shares its
         * name with the nested data class.
         */
        HemoglobinConcentration.Data HemoglobinConcentrationData;
    }

    private final MustLock mMustLock = new MustLock();

    public HemoglobinConcentrationHelper(Observer observer) {
        super(observer);
    }

    @Override
    public void addListener(@NonNull HemoglobinConcentration.Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public HemoglobinConcentration.Data getHemoglobinConcentrationData() {
        // Returns null before any muscle oxygen packet has been processed.
        synchronized (mMustLock) {
            return mMustLock.HemoglobinConcentrationData;
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        if (packet.isType(Packet.Type.MuscleOxygenPacket)) {
            // The lock is held across extraction and onNewData; onNewData takes the same monitor
            // again, which Java allows because monitors are reentrant.
            synchronized (mMustLock) {
                MuscleOxygenPacket muscleOxygenPacket = (MuscleOxygenPacket) packet;
                OpticalMeasurementState opticalMeasurementState =
                        muscleOxygenPacket.getTotalHemoglobinConcentrationReadingState();
                double totalHemoglobinConcentration = muscleOxygenPacket.getTotalHemoglobinConcentration();
                // The concentration is stored whatever its reading state, so the state travels
                // with the value for consumers to check.
                onNewData(new HemoglobinConcentrationData(muscleOxygenPacket.getTimeMs(), opticalMeasurementState, totalHemoglobinConcentration));
            }
        }
    }

    private void onNewData(HemoglobinConcentration.Data HemoglobinConcentrationData) {
        // Capability registration comes before the store. Because processPacket already holds
        // mMustLock, registration also runs under the lock.
        registerCapability(Capability.CapabilityType.HemoglobinConcentration);
        synchronized (mMustLock) {
            mMustLock.HemoglobinConcentrationData = HemoglobinConcentrationData;
            // Notifying inside the lock keeps posted snapshots in the same order as stored ones.
            notifyHemoglobinConcentrationData(HemoglobinConcentrationData);
        }
    }

    @Override
    public void removeListener(@NonNull HemoglobinConcentration.Listener listener) {
        mListeners.remove(listener);
    }

    private void notifyHemoglobinConcentrationData(final HemoglobinConcentration.Data HemoglobinConcentrationData) {
        L.v("notifyHemoglobinConcentrationData", HemoglobinConcentrationData);
        // Nothing is posted when no listener is registered.
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the callback handler's thread over the set as it is at run time, so a
                // listener removed before then is not called.
                for (HemoglobinConcentration.Listener listener : mListeners) {
                    listener.onHemoglobinConcentrationData(HemoglobinConcentrationData);
                }
            }
        });
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    /**
     * Immutable snapshot handed to listeners and returned by getHemoglobinConcentrationData.
     */
    private static class HemoglobinConcentrationData extends CapabilityData implements HemoglobinConcentration.Data {

        private final double totalHemoglobinConcentration;

        @NonNull
        private final OpticalMeasurementState opticalMeasurementState;

        public HemoglobinConcentrationData(long timestamp, @NonNull OpticalMeasurementState opticalMeasurementState,
                                           double totalHemoglobinConcentration) {
            super(timestamp);
            this.opticalMeasurementState = opticalMeasurementState;
            this.totalHemoglobinConcentration = totalHemoglobinConcentration;
        }

        @Override
        @NonNull
        public OpticalMeasurementState getOpticalMeasurementState() {
            return opticalMeasurementState;
        }

        @Override
        public double getTotalHemoglobinConcentration() {
            return totalHemoglobinConcentration;
        }

        @Override
        public String toString() {
            // Only the concentration is printed; the reading state is left out.
            return "HemoglobinConcentration.Data" +
                    " [" + totalHemoglobinConcentration + "]";
        }

    }

}
