/*
 * Receives Android GATT callbacks on the Bluetooth stack's thread, checks them, and reposts the
 * accepted ones as simpler abstract hooks on a dedicated handler thread. Subclasses therefore see
 * UUIDs, status codes and copied byte arrays rather than raw BluetoothGatt objects. Events with a
 * null gatt, characteristic, descriptor or UUID are dropped without being posted. A successful
 * connect is delayed by a time the subclass supplies, and a shared counter cancels it if any newer
 * connection event arrives. The negotiated packet size is kept in an atomic field readable from
 * any thread, and stop shuts the handler thread down.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.HandlerThreadPoster;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Forwards the BluetoothGattCallback events to a dedicated handler thread.
 * <p>
 * This class normalizes the BluetoothGattCallback methods.
 */
abstract class BTLEGattCallback extends BluetoothGattCallback {

    @NonNull
    private static final Logger logger = new Logger("BTLEGattCallback");

    /**
     * Started at construction, so events can be posted as soon as the stack calls back. Every hook
     * below runs on this thread rather than the stack's.
     */
    @NonNull
    private final HandlerThreadPoster mHandlerThread = new HandlerThreadPoster("BTLEGattCallback").start();

    /**
     * Starts at 20, the payload left by the default MTU of 23 after the 3-byte overhead that
     * onMtuChanged subtracts. Only accepted MTU changes update it.
     */
    @NonNull
    private final AtomicInteger mMaxPacketSize = new AtomicInteger(20);

    /**
     * Counts connection state events, so a held-back connect can tell whether a later event arrived.
     */
    @NonNull
    private final AtomicInteger mConnectionEventCount = new AtomicInteger(0);

    protected abstract void onCharChanged(@NonNull UUID charUuid,
                                          @NonNull byte[] value);

    protected abstract void onCharRead(@NonNull UUID charUuid,
                                       int status,
                                       @NonNull byte[] value);

    protected abstract void onCharWrite(@NonNull UUID charUuid,
                                        int status);

    protected abstract void onConnectionStateChanged(int status,
                                                     int newState);

    protected abstract void onDescripWrite(@NonNull UUID charUuid,
                                           @NonNull UUID descUuid,
                                           int status);

    protected abstract void onMaxPacketSizeChanged(int maxPacketSize,
                                                   int status);

    protected abstract void onRssiRead(int rssi,
                                       int status);

    protected abstract void onServDiscovered(int status);

    /**
     * Read on the stack's thread each time a successful connect arrives, so the delay can differ
     * between connections.
     */
    protected abstract int getBtleConnectionEventDelayMs();

    public int getMaxPacketSize() {
        return mMaxPacketSize.get();
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt,
                                              BluetoothGattCharacteristic characteristic) {
        if (gatt == null)
            return;
        if (characteristic == null)
            return;

        final UUID charUuid = characteristic.getUuid();
        if (charUuid == null)
            return;

        final byte[] value = characteristic.getValue();
        // The bytes are copied here, before posting, so the hook gets this event's value even if
        // the characteristic's value is replaced before the handler runs. A null value becomes an
        // empty array, which keeps the hook's argument non-null.
        final byte[] copy = value != null ? Arrays.copyOf(value, value.length) : new byte[0];

        mHandlerThread.post(new Runnable() {
            @Override
            public void run() {
                onCharChanged(charUuid, copy);
            }
        });
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt,
                                           final BluetoothGattCharacteristic characteristic,
                                           final int status) {
        if (gatt == null)
            return;
        if (characteristic == null)
            return;

        final UUID charUuid = characteristic.getUuid();
        if (charUuid == null)
            return;

        final byte[] value = characteristic.getValue();
        // Copied for the same reason as in onCharacteristicChanged; status is passed through
        // unchanged.
        final byte[] copy = value != null ? Arrays.copyOf(value, value.length) : new byte[0];
        mHandlerThread.post(new Runnable() {
            @Override
            public void run() {
                onCharRead(charUuid, status, copy);
            }
        });
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic,
                                            final int status) {
        if (gatt == null)
            return;
        if (characteristic == null)
            return;

        final UUID charUuid = characteristic.getUuid();
        if (charUuid == null)
            return;

        mHandlerThread.post(new Runnable() {
            @Override
            public void run() {
                onCharWrite(charUuid, status);
            }
        });
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt,
                                              final int status,
                                              final int newState) {
        if (gatt == null)
            return;

        // Only a successful connect is held back by getBtleConnectionEventDelayMs. Failures and
        // disconnects are posted at once. A held-back connect is dropped if a later event arrives.
        final int eventCount = mConnectionEventCount.incrementAndGet();
        if ((status == BluetoothGatt.GATT_SUCCESS) && (newState == BluetoothGatt.STATE_CONNECTED)) {
            final int btleConnectionEventDelayMs = getBtleConnectionEventDelayMs();
            logger.i("onConnectionStateChange CONNECTED SUCCESS delaying", btleConnectionEventDelayMs, "ms");
            mHandlerThread.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Worked example: a connect takes count 5 and waits, say, 1000 ms. A
                    // disconnect at 300 ms makes the count 6 and is delivered at once, so at 1000
                    // ms the check 6 != 5 skips the stale connect. Two connects in a row likewise
                    // leave only the later one to be delivered.
                    if (mConnectionEventCount.get() == eventCount)
                        onConnectionStateChanged(status, newState);
                }
            }, btleConnectionEventDelayMs);
        } else {
            mHandlerThread.post(new Runnable() {
                @Override
                public void run() {
                    onConnectionStateChanged(status, newState);
                }
            });
        }
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt,
                                        BluetoothGattDescriptor descriptor,
                                        final int status) {
        if (gatt == null)
            return;
        if (descriptor == null)
            return;

        // The characteristic UUID is taken from the descriptor's owner, because the same
        // descriptor UUID can sit on many characteristics and the hook needs both to tell which
        // one was written.
        BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
        if (characteristic == null)
            return;

        final UUID charUuid = characteristic.getUuid();
        if (charUuid == null)
            return;

        final UUID descUuid = descriptor.getUuid();
        if (descUuid == null)
            return;

        mHandlerThread.post(new Runnable() {
            @Override
            public void run() {
                onDescripWrite(charUuid, descUuid, status);
            }
        });
    }

    @Override
    public final void onMtuChanged(BluetoothGatt gatt,
                                   final int mtu,
                                   final int status) {
        if (gatt == null) {
            return;
        }
        // Subtracts the 3-byte ATT header from the MTU: an MTU of 23 gives 20, and 185 gives 182.
        final int maxPacketSize = mtu - 3;
        // Anything under 20, meaning an MTU below 23, is logged and ignored. The stored size stays
        // as it was and no hook is called.
        if (maxPacketSize < 20) {
            logger.e("onMtuChanged too small mtu=" + mtu, "maxPacketSize=" + maxPacketSize);
            return;
        }
        // Stored on the stack's thread before posting, so getMaxPacketSize returns the new size
        // even before onMaxPacketSizeChanged runs. It is stored whatever the status value is.
        mMaxPacketSize.set(maxPacketSize);
        mHandlerThread.post(new Runnable() {
            @Override
            public void run() {
                onMaxPacketSizeChanged(maxPacketSize, status);
            }
        });
    }

    @Override
    public final void onReadRemoteRssi(BluetoothGatt gatt,
                                       final int rssi,
                                       final int status) {
        if (gatt == null)
            return;

        // RSSI and service-discovery events carry no characteristic or descriptor, so only the
        // gatt null check applies before posting.
        mHandlerThread.post(new Runnable() {
            @Override
            public void run() {
                onRssiRead(rssi, status);
            }
        });
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt,
                                           final int status) {
        if (gatt == null)
            return;

        mHandlerThread.post(new Runnable() {
            @Override
            public void run() {
                onServDiscovered(status);
            }
        });
    }

    /**
     * The handler thread is created and started only once, at construction, and this class has no
     * way to restart it.
     */
    public void stop() {
        mHandlerThread.stop();
    }
}
