/*
 * Keeps the latest fitness-equipment type, a model code, reported in a GCTypePacket. processPacket
 * routes that packet type to process_GCTypePacket, which stores a timestamped snapshot under ML,
 * posts it to listeners on mCallbackHandler and registers the FEType capability. getFETypeData
 * returns the last snapshot, and sendReadFEType requests a fresh read.
 */
package com.ralrevio.connector.conn.characteristics.fitequip;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.fitequip.FEType;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCTypePacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class FETypeHelper extends ControlPointHelper implements FEType {

    @NonNull
    private static final Logger L = new Logger("FETypeHelper");

    @NonNull
    private static final BTLECharacteristic.Type CHAR_TYPE = BTLECharacteristic.Type.GYMCONN_FE_TYPE;

    /**
     * Copy-on-write set, so changes during a posted iteration do not disturb it, and duplicates
     * are kept once.
     */
    @NonNull
    private final CopyOnWriteArraySet<FEType.Listener> mListeners = new CopyOnWriteArraySet<>();

    private static class MustLock {
        /**
         * Guarded by ML; stays null until the first type packet arrives.
         */
        FEType.Data dataFEType;
    }

    @NonNull
    private final MustLock ML = new MustLock();

    public FETypeHelper(@NonNull Observer observer) {
        super(observer, CHAR_TYPE);
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        if (packet.isType(Packet.Type.GCTypePacket))
            process_GCTypePacket((GCTypePacket) packet);
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    @Override
    public boolean sendReadFEType() {
        L.i("sendReadFEType");
        // Returns whether the read command succeeded, not the type; the stored data changes only
        // when a GCTypePacket is processed.
        return executeReadCommand(CHAR_TYPE).success();
    }

    @Override
    public void addListener(FEType.Listener listener) {
        mListeners.add(listener);
    }

    @Override
    @Nullable
    public FEType.Data getFETypeData() {
        // Null before any type packet has been processed.
        synchronized (ML) {
            return ML.dataFEType;
        }
    }

    @Override
    public void removeListener(FEType.Listener listener) {
        mListeners.remove(listener);
    }

    private void notifyFETypeData(final @NonNull FEType.Data dataFEType) {
        L.v("notifyFETypeData", dataFEType);
        // Skips posting when nobody is listening.
        if (mListeners.isEmpty()) return;

        // Listeners are called on the callback handler's thread with the snapshot captured at post
        // time.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (FEType.Listener listener : mListeners) {
                    listener.onFETypeData(dataFEType);
                }
            }
        });
    }

    private void process_GCTypePacket(@NonNull GCTypePacket packet) {
        synchronized (ML) {
            final long timeMs = packet.getTimeMs();
            // The model code is stored exactly as the packet returns it, with no fallback value.
            ML.dataFEType = new FETypeData(timeMs, packet.getFEType());
            // Posting while holding ML keeps notifications in update order.
            notifyFETypeData(ML.dataFEType);
            // Registration runs after every type packet, once the data is stored.
            registerCapability(Capability.CapabilityType.FEType);
        }
    }

    private static class FETypeData extends CapabilityData implements FEType.Data {

        @NonNull
        private final FETypeModelCode feModelCode;

        public FETypeData(long timeMs, @NonNull FETypeModelCode feModelCode) {
            super(timeMs);
            this.feModelCode = feModelCode;
        }

        @Override
        @NonNull
        public FETypeModelCode getFEModelCode() {
            return feModelCode;
        }

        @Override
        public String toString() {
            return "FETypeData [feModelCode=" + feModelCode + "]";
        }

    }

}
