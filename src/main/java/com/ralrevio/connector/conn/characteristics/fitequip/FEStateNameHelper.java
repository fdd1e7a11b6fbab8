/*
 * Keeps the latest fitness-equipment state name reported by the device. A GCStateNamePacket
 * reaching processPacket is wrapped in a timestamped snapshot, stored under ML, posted to
 * listeners on mCallbackHandler, and then the FEStateName capability is registered. This class
 * does not override onDeviceConnected; reads are requested through sendReadFEStateName.
 */
package com.ralrevio.connector.conn.characteristics.fitequip;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.fitequip.FEStateName;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCStateNamePacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class FEStateNameHelper extends ControlPointHelper implements FEStateName {

    @NonNull
    private static final Logger L = new Logger("FEStateNameHelper");

    @NonNull
    private static final BTLECharacteristic.Type CHAR_TYPE = BTLECharacteristic.Type.GYMCONN_FE_STATE_NAME;

    /**
     * Copy-on-write set, so add and remove may run while a posted runnable iterates; duplicates
     * are kept once.
     */
    @NonNull
    private final CopyOnWriteArraySet<FEStateName.Listener> mListeners = new CopyOnWriteArraySet<>();

    private static class MustLock {
        /**
         * Read and written only under ML; null until the first name packet.
         */
        com.ralrevio.connector.capabilities.fitequip.FEStateName.Data dataFEStateName;
    }

    @NonNull
    private final MustLock ML = new MustLock();

    public FEStateNameHelper(@NonNull Observer observer) {
        super(observer, CHAR_TYPE);
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        // Only GCStateNamePacket is handled; every other packet is dropped silently.
        if (packet.isType(Packet.Type.GCStateNamePacket))
            process_GCStateNamePacket((GCStateNamePacket) packet);
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    @Override
    public boolean sendReadFEStateName() {
        L.i("sendReadFEStateName");
        // Returns whether the read command succeeded; the name itself is only available after a
        // name packet has been processed.
        return executeReadCommand(CHAR_TYPE).success();
    }

    @Override
    public void addListener(@NonNull FEStateName.Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public FEStateName.Data getFEStateNameData() {
        synchronized (ML) {
            // Returns null before any name packet has been processed.
            return ML.dataFEStateName;
        }
    }

    @Override
    public void removeListener(@NonNull FEStateName.Listener listener) {
        mListeners.remove(listener);
    }

    private void notifyFEStateNameData(final FEStateName.Data dataFEStateName) {
        L.v("notifyFEStateNameData", dataFEStateName);
        // Nothing is posted when no listener is registered.
        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                // Runs on the callback handler's thread over the set as it is then, so a listener
                // removed before the runnable runs is not called.
                for (FEStateName.Listener listener : mListeners) {
                    listener.onFEStateNameData(dataFEStateName);
                }
            }
        });
    }

    private void process_GCStateNamePacket(@NonNull GCStateNamePacket packet) {
        synchronized (ML) {
            final long timeMs = packet.getTimeMs();

            ML.dataFEStateName = new FEStateNameData(timeMs, packet.getFEStateName());
            // Notifying inside the lock keeps posted snapshots in the same order as stored ones.
            notifyFEStateNameData(ML.dataFEStateName);

            // Registration follows every name packet, after the snapshot is stored.
            registerCapability(Capability.CapabilityType.FEStateName);
        }
    }

    private static class FEStateNameData extends CapabilityData implements FEStateName.Data {

        @NonNull
        private final String feStateName;

        public FEStateNameData(long timeMs, @Nullable String feStateName) {
            super(timeMs);
            // A null name becomes an empty string, so getFEStateName never returns null.
            this.feStateName = (feStateName == null) ? "" : feStateName;
        }

        @Override
        @NonNull
        public String getFEStateName() {
            return feStateName;
        }

        @Override
        public String toString() {
            return "FEStateNameData [" + feStateName + "]";
        }
    }

}
