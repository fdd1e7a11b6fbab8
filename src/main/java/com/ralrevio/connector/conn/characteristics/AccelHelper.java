/*
 * Keeps the latest accelerometer reading pushed in through onAccelerometerChanged and hands it to
 * listeners and to getAccelerometerData callers. Each update also registers the Accelerometer
 * capability. The stored reading lives in ML and is read and written only while holding ML's lock.
 * Listeners sit in a copy-on-write set, so they can be added or removed while a notification is in
 * progress. Packets are never decoded here, so onAccelerometerChanged is the only way data
 * arrives.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Accelerometer;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Implements {@link Accelerometer}.
 */
public class AccelHelper extends CharacteristicHelper implements Accelerometer {

    private static final Logger L = new Logger("AccelHelper");

    /**
     * Holds state that is touched only inside synchronized (ML); it stays null until the first
     * reading.
     */
    private static class MustLock {

        Accelerometer.Data data;

    }

    @NonNull
    private final MustLock ML = new MustLock();

    /**
     * Being a set, adding the same listener twice still gives one callback per update.
     */
    @NonNull
    final Set<Listener> mListeners = new CopyOnWriteArraySet<>();

    private static class AccelerometerData extends CapabilityData implements Accelerometer.Data {

        @NonNull
        private final float[] accel;

        @NonNull
        private final float[] accel_nogravity;

        private final long timeNs;

        /**
         * The arrays are kept as passed, so later writes by the caller show up in this object.
         */
        public AccelerometerData(long timestampMs, @NonNull float[] accel,
                                 @NonNull float[] accel_nogravity, long timeNs) {
            super(timestampMs);
            this.accel = accel;
            this.accel_nogravity = accel_nogravity;
            this.timeNs = timeNs;

        }

        @Override
        public float getAccelerationX(boolean with_gravity) {
            // Index 0, 1 and 2 are X, Y and Z, so both arrays need at least three elements.
            return with_gravity ? accel[0] : accel_nogravity[0];
        }

        @Override
        public float getAccelerationY(boolean with_gravity) {
            return with_gravity ? accel[1] : accel_nogravity[1];
        }

        @Override
        public float getAccelerationZ(boolean with_gravity) {
            return with_gravity ? accel[2] : accel_nogravity[2];
        }

        @Override
        public long getTimeNs() {
            return timeNs;
        }

        @Override
        public String toString() {
            return "AccelerometerData [" + Arrays.toString(accel) + ", timeNs=" + timeNs + "]";
        }

    }

    public AccelHelper(Observer observer) {
        super(observer);
    }

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public Accelerometer.Data getAccelerometerData() {
        synchronized (ML) {
            return ML.data;
        }
    }

    @Override
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    public void onAccelerometerChanged(float[] accel, float[] accel_nogravity, long timeNs) {
        synchronized (ML) {
            // The receipt time comes from nowMs(), separate from the sensor's own timeNs.
            ML.data = new AccelerometerData(TimeInstant.nowMs(), accel, accel_nogravity, timeNs);

            // Listeners run while ML is locked, so getAccelerometerData callers wait until every
            // listener returns.
            notifyAccelerometerData(ML.data);

            registerCapability(Capability.CapabilityType.Accelerometer);
        }
    }

    private void notifyAccelerometerData(Accelerometer.Data data) {
        for (Listener listener : mListeners) {
            listener.onAccelerometerData(data);
        }
    }

    //
    // CharacteristicHelper
    //

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        // Packets not decoded by the AccelHelper
    }

}
