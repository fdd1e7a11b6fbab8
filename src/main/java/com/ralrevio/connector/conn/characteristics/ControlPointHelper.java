/*
 * Gives characteristic helpers a way to queue reads, writes, notification changes and
 * exclusive-mode requests on the Bluetooth LE device that their observer exposes. Every write
 * overload funnels into the four-argument form. Like the read, that form checks isEnabled() and
 * returns QUEUE_DISABLED instead of touching the device when the helper is off. Overloads without
 * a characteristic type use the default type fixed at construction, and those without an index
 * pass 0. The remaining device helpers forward straight to the device without the enabled check.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEDevice;
import com.ralrevio.connector.conn.devices.btle.BTLEQueueResult;
import com.ralrevio.connector.packets.Packet;

/**
 * Extends CharacteristicHelper to support sending commands to the CP characteristic.
 * <p>
 */
public abstract class ControlPointHelper extends CharacteristicHelper {

    private static final Logger logger = new Logger("ControlPointHelper");

    /**
     * An interface that extends CharacteristicHelper.Observer to add supporting functionality.
     */
    public interface Observer extends CharacteristicHelper.Observer {

        /**
         * @return the underlying {@link BTLEDevice}.
         */
        @NonNull
        BTLEDevice getBtleDevice();

        /**
         * Exposed to subclasses through getMaxPacketSize(); the write methods here never consult
         * it when queuing data.
         */
        int getMaxPacketSize();
    }

    /**
     * Characteristic used by the write overloads that take no type; it is set once in the
     * constructor and never changed.
     */
    @NonNull
    private final BTLECharacteristic.Type mDefaultCharType;

    /**
     * Takes the narrower Observer so that getCpObserver() can later cast getObserver() back to it.
     */
    public ControlPointHelper(@NonNull Observer observer, @NonNull BTLECharacteristic.Type defaultCharType) {
        super(observer);
        mDefaultCharType = defaultCharType;
    }

    //
    // Execute read/write command
    //

    protected @NonNull BTLEQueueResult executeReadCommand(@NonNull BTLECharacteristic.Type charType) {
        // The enabled flag is the only gate here; when it is false nothing is queued and the
        // caller must handle the QUEUE_DISABLED result.
        if (isEnabled()) {
            // TODO VALIDATE STATE - UNKNOWN - GENERAL - ENABLED - EXCLUSIVE - DFU - DISCONNECTED
            return getCpObserver().getBtleDevice().queueRead(charType);

        } else {
            logger.i("executeReadCommand cannot send, helper is disabled");
            return BTLEQueueResult.QUEUE_DISABLED;
        }
    }

    protected @NonNull BTLEQueueResult executeWriteCommand(@NonNull BTLECharacteristic.Type charType,
                                                                 byte byteValue, @NonNull Packet.Type packetType) {
        // An index of 0 is the default for the overloads that take no index.
        return executeWriteCommand(charType, byteValue, packetType, 0);
    }

    protected @NonNull BTLEQueueResult executeWriteCommand(@NonNull BTLECharacteristic.Type charType,
                                                                 byte byteValue, @NonNull Packet.Type packetType, int index) {
        // Wraps the single byte in a one-element array so single-byte and array writes share one
        // path to the device.
        return executeWriteCommand(charType, new byte[]{byteValue}, packetType, index);
    }

    protected @NonNull BTLEQueueResult executeWriteCommand(@NonNull BTLECharacteristic.Type charType,
                                                                 @NonNull byte[] value, @NonNull Packet.Type packetType) {
        return executeWriteCommand(charType, value, packetType, 0);
    }

    protected @NonNull BTLEQueueResult executeWriteCommand(@NonNull BTLECharacteristic.Type charType,
                                                                 @NonNull byte[] value, @NonNull Packet.Type packetType, int index) {
        // Every write overload ends here; the device's queue result is returned unchanged, and a
        // disabled helper returns early without calling the device.
        if (isEnabled()) {
            // TODO VALIDATE STATE - UNKNOWN - GENERAL - ENABLED - EXCLUSIVE - DFU - DISCONNECTED
            return getCpObserver().getBtleDevice().queueWrite(charType, value, packetType, index);
        } else {
            logger.i("executeWriteCommand cannot send, helper is disabled");
            return BTLEQueueResult.QUEUE_DISABLED;
        }
    }

    protected @NonNull BTLEQueueResult executeWriteCommand(byte byteValue, @NonNull Packet.Type packetType) {
        return executeWriteCommand(mDefaultCharType, byteValue, packetType, 0);
    }

    protected @NonNull BTLEQueueResult executeWriteCommand(byte byteValue,
                                                                 @NonNull Packet.Type packetType, int index) {
        return executeWriteCommand(mDefaultCharType, byteValue, packetType, index);
    }

    protected @NonNull BTLEQueueResult executeWriteCommand(@NonNull byte[] value,
                                                                 @NonNull Packet.Type packetType) {
        // Goes through the three-argument typed overload, which supplies index 0.
        return executeWriteCommand(mDefaultCharType, value, packetType);
    }

    protected @NonNull BTLEQueueResult executeWriteCommand(@NonNull byte[] value,
                                                                 @NonNull Packet.Type packetType, int index) {
        return executeWriteCommand(mDefaultCharType, value, packetType, index);
    }

    protected @NonNull BTLECharacteristic.Type getDefaultCharType() {
        return mDefaultCharType;
    }

    protected @NonNull Observer getCpObserver() {
        // The cast holds because the constructor only accepts this Observer subtype.
        return (Observer) getObserver();
    }

    protected int getMaxPacketSize() {
        return getCpObserver().getMaxPacketSize();
    }

    //
    // BTLEDevice helpers
    //

    protected @NonNull BTLEQueueResult queueSetNotif(@NonNull BTLECharacteristic.Type charType, boolean enable) {
        // Unlike the read and write commands, this and the following device helpers do not consult
        // isEnabled().
        return getCpObserver().getBtleDevice().queueSetNotif(charType, enable);
    }

    protected boolean releaseExclusiveMode(@NonNull String exclusiveModeClientId) {
        return getCpObserver().getBtleDevice().releaseExclusiveMode(exclusiveModeClientId);
    }

    protected boolean requestExclusiveMode(@NonNull String exclusiveModeClientId,
                                                 @NonNull BTLECharacteristic.Type... charTypes) {
        return getCpObserver().getBtleDevice().requestExclusiveMode(exclusiveModeClientId, charTypes);
    }

    protected boolean isPacketTypeQueued(@NonNull Packet.Type packetType) {
        return getCpObserver().getBtleDevice().isPacketTypeQueued(packetType);
    }

}
