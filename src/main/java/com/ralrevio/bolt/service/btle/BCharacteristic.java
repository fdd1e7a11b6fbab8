/*
 * Base for one GATT server characteristic: the constructor builds the platform characteristic with
 * a Client Characteristic Configuration descriptor, and the public entry points receive write and
 * descriptor requests for it. Each write records the sending device, and writes to that descriptor
 * set whether data goes out as notifications, indications or not at all. Subclasses handle
 * payloads through onCharacteristicWriteRequest and push data back with sendNotif, which forwards
 * to the Parent only when a device is known and a delivery mode is set. Device and mode live
 * together in one object and are touched only while holding it.
 */
package com.ralrevio.bolt.service.btle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Convert;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEDescriptor;
import com.ralrevio.connector.conn.devices.btle.BTLEStrings;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.support.stdworkout.StdValue;

import java.util.Arrays;
import java.util.UUID;

/**
 * Abstract class that encapsulates a GATT server characteristic.
 */
public abstract class BCharacteristic {
    /**
     * Used unless a subclass overrides getCharacteristicPermissions or
     * getCharacteristicProperties; the properties allow write-without-response and notify.
     */
    private static final int DEFAULT_CHAR_PERMISSIONS = BluetoothGattCharacteristic.PERMISSION_READ|BluetoothGattCharacteristic.PERMISSION_WRITE;
    private static final int DEFAULT_CHAR_PROPERTIES = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE|BluetoothGattCharacteristic.PROPERTY_NOTIFY;

    /**
     * Shared zero-length reply for descriptor reads this class does not handle.
     */
    @NonNull
    public static final byte[] EMPTY = new byte[]{};

    @NonNull
    private final Parent mParent;

    @NonNull
    private final BTLECharacteristic.Type mType;

    @NonNull
    private final UUID mUuid;

    @NonNull
    private final BluetoothGattCharacteristic mRawCharacteristic;

    /**
     * Current mode
     */
    private enum Mode {
        NONE, NOTIF, INDIC
    }

    /**
     * Holds the state shared between Bluetooth callbacks and senders; every access synchronizes on
     * the lock instance.
     */
    private static class MustLock {
        /**
         * The currently connected device, will be null if none.
         */
        @Nullable
        BluetoothDevice device;

        /**
         * Current NONE/NOTIFY/INDICATE mode.
         */
        @NonNull
        Mode mode = Mode.NONE;
    }

    @NonNull
    private final MustLock lock = new MustLock();

    public BCharacteristic(@NonNull Parent parent, @NonNull BTLECharacteristic.Type type) {
        mParent = parent;
        mType = type;

        UUID uuid = type.getWahooBasedUuid();
        // Every characteristic type used here must map to a UUID of this form, otherwise
        // construction fails with IllegalArgumentException.
        if (uuid == null) {
            throw new IllegalArgumentException(type + " must have a WahooBasedUuid");
        }
        mUuid = uuid;

        // getCharacteristicProperties and getCharacteristicPermissions are overridable and called
        // from the constructor, so overrides run before subclass fields are initialized and must
        // not depend on them.
        mRawCharacteristic = new BluetoothGattCharacteristic(mUuid, getCharacteristicProperties(), getCharacteristicPermissions());

        UUID ccdUuid = BTLEDescriptor.Type.CLIENT_CHARACTERISTIC_CONFIGURATION.getBlutoothBasedUuid();
        // This descriptor is what a client writes to turn notifications or indications on and off
        // via onDescriptorWriteRequest.
        mRawCharacteristic.addDescriptor(new BluetoothGattDescriptor(ccdUuid, (BluetoothGattDescriptor.PERMISSION_READ|BluetoothGattDescriptor.PERMISSION_WRITE)));
    }

    @NonNull
    public BluetoothGattCharacteristic getRawCharacteristic() {
        return mRawCharacteristic;
    }

    @NonNull
    public BTLECharacteristic.Type getType() {
        return mType;
    }

    @NonNull
    public UUID getUuid() {
        return mUuid;
    }

    @Nullable
    public final byte[] onCharacteristicWriteRequest(@NonNull BluetoothDevice device, @NonNull byte[] data) {
        // The device is recorded before delegating so sendNotif has a target from the first write
        // on; the subclass's return value, possibly null, is passed back unchanged.
        checkSetDevice(device);
        return onCharacteristicWriteRequest(data);
    }

    @NonNull
    public final byte[] onDescriptorReadRequest(@NonNull BluetoothGattDescriptor descriptor) {
        UUID uuid = descriptor.getUuid();
        if (BTLEDescriptor.Type.isClientConfigDecriptor(uuid)) {

            // DISABLE_NOTIFICATION_VALUE, ENABLE_NOTIFICATION_VALUE, ENABLE_INDICATION_VALUE

            synchronized (lock) {
                // Reports the stored mode as the matching standard descriptor value, e.g. INDIC
                // reads back as ENABLE_INDICATION_VALUE.
                switch (lock.mode) {
                    case INDIC:
                        L().i("onDescriptorReadRequest ClientConfig INDIC");
                        return BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                    case NONE:
                        L().i("onDescriptorReadRequest ClientConfig NONE");
                        return BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                    case NOTIF:
                        L().i("onDescriptorReadRequest ClientConfig NOTIF");
                        return BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                    default:
                        // Unreachable with the three current modes; fails loudly if a mode is
                        // added without a case here.
                        throw new AssertionError(lock.mode.name());
                }
            }
        } else {
            L().w("onDescriptorReadRequest unhandled read", uuid);
            return EMPTY;
        }
    }

    @Nullable
    public final byte[] onDescriptorWriteRequest(@NonNull BluetoothDevice device, @NonNull BluetoothGattDescriptor descriptor, @NonNull byte[] data) {
        checkSetDevice(device);

        if (BTLEDescriptor.Type.isClientConfigDecriptor(descriptor.getUuid())) {

            // DISABLE_NOTIFICATION_VALUE, ENABLE_NOTIFICATION_VALUE, ENABLE_INDICATION_VALUE

            synchronized (lock) {
                // Exact byte match against the three standard values; e.g. data {0x02, 0x00} sets
                // INDIC and is echoed back, while any other length or content returns null and
                // leaves the mode unchanged.
                if (Arrays.equals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, data)) {
                    L().i("onDescriptorWriteRequest ClientConfig INDIC");
                    lock.mode = Mode.INDIC;
                    return BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                } else if (Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, data)) {
                    L().i("onDescriptorWriteRequest ClientConfig NOTIF");
                    lock.mode = Mode.NOTIF;
                    return BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                } else if (Arrays.equals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, data)) {
                    L().i("onDescriptorWriteRequest ClientConfig NONE");
                    lock.mode = Mode.NONE;
                    return BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                } else {
                    L().e("onDescriptorWriteRequest unrecognized ClientConfig data", Convert.bytesToHexString(data));
                    return null;
                }
            }
        } else {
            L().w("onDescriptorWriteRequest unhandled write");
            return null;
        }
    }

    @Nullable
    protected abstract byte[] onCharacteristicWriteRequest(@NonNull byte[] data);

    /**
     * start, stop, onPoll and onTrimMemory are hooks for subclasses; here they only log or do
     * nothing.
     */
    public void start() {
        L().i("start");
    }

    public void stop() {
        L().i("stop");
    }

    void onPoll(long pollSequence) {

    }

    public void onTrimMemory(int level) {

    }

    @NonNull
    protected Context getContext() {
        return mParent.getContext();
    }

    /**
     * Will be set when the first write packet is received and reset on disconnect.
     *
     * @return Get the companion connected device or null.
     */
    @Nullable
    protected BluetoothDevice getDevice() {
        synchronized (lock) {
            return lock.device;
        }
    }

    @NonNull
    protected Parent getParent() {
        return mParent;
    }

    /**
     * Read from the Parent on each call rather than cached here.
     */
    protected int getMaxPacketSize() {
        return getParent().getMaxPacketSize();
    }

    protected int getCharacteristicPermissions() {
        return DEFAULT_CHAR_PERMISSIONS;
    }

    protected void sendNotif(@NonNull Packet.Type type, @NonNull byte[] data) {
        sendNotif(type, null, data, "");
    }

    protected void sendNotif(@NonNull Packet.Type type, @Nullable Object tag, @NonNull byte[] data, @NonNull String logtag) {
        BluetoothDevice device;
        Mode mode;

        // Device and mode are copied together under the lock, then the send runs outside it, so
        // the Parent call does not hold the lock.
        synchronized (lock) {
            device = lock.device;
            mode = lock.mode;
        }

        // With no device yet, or after a disconnect, the data is dropped silently; mode NONE is
        // dropped with an error log.
        if (device == null) {
            return;
        }

        boolean isNotify = mode == Mode.NOTIF;
        boolean isIndiciate = mode == Mode.INDIC;

        if (!isNotify && !isIndiciate) {
            L().e("sendNotif mode", mode);
            return;
        }

        // isIndiciate becomes useConfirm, so indications are sent with confirmation and
        // notifications without.
        mParent.sendBxcaNotification(device, mRawCharacteristic, type, tag, data, isIndiciate, logtag);
    }

    @NonNull
    protected abstract Logger L();

    protected int getCharacteristicProperties() {
        return DEFAULT_CHAR_PROPERTIES;
    }

    /**
     * Only the device is cleared; the mode keeps its last value, so after the next write from a
     * client the earlier notify or indicate setting applies again.
     */
    void onCompanionDisconnected() {
        L().i("onCompanionDisconnected");
        synchronized (lock) {
            lock.device = null;
        }
    }

    private void checkSetDevice(@NonNull BluetoothDevice device) {
        synchronized (lock) {
            if (lock.device == null) {
                L().i("checkSetDevice saving device", BTLEStrings.device(device));
            } else if (!lock.device.equals(device)) {
                L().e("checkSetDevice device has changed from", BTLEStrings.device(lock.device), "to", BTLEStrings.device(device));
            }
            lock.device = device;
        }
    }

    /**
     * Supplies the context, packet size and notification sending that each characteristic
     * delegates to.
     */
    public interface Parent extends StdValue.IStdValueProvider {
        @NonNull
        Context getContext();

        /**
         * @return The largest payload that a single packet can hold.
         */
        int getMaxPacketSize();

        int clearCmdsWithPacketType(@NonNull Packet.Type pktType);

        void sendBxcaNotification(@NonNull BluetoothDevice device, @NonNull BluetoothGattCharacteristic characteristic, @NonNull Packet.Type pktType, @Nullable Object uniqueId, @NonNull byte[] data, boolean useConfirm, @NonNull String logtag);
    }
}
