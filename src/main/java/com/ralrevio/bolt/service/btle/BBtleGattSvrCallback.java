/*
 * Receives Android GATT server callbacks on the thread the framework calls them on and drops any
 * call whose device, attribute or data argument is null. Each remaining call is re-posted as a
 * Runnable to handlerThread, where it reaches the matching abstract on... method of a subclass.
 * Before posting, two values are recorded in atomics that any thread can read: the payload size
 * derived from the negotiated MTU, and the uptime of the most recent characteristic write. stop
 * ends the poster that the constructor starts.
 */
package com.ralrevio.bolt.service.btle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServerCallback;
import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.threading.HandlerThreadPoster;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * BluetoothGattServerCallback that forwards the callbacks to abstract methods on a HandlerThread.
 * This ensures that all long blocking/processing logic is executed on a background thread.
 */
public abstract class BBtleGattSvrCallback extends BluetoothGattServerCallback {

    /**
     * Created and started in the constructor, so posting works from the first callback; stop halts
     * it.
     */
    @NonNull
    private final HandlerThreadPoster handlerThread;

    /**
     * Payload bytes per packet; starts at 20, the value for the default 23-byte MTU, until
     * onMtuChanged reports a negotiated MTU.
     */
    @NonNull
    private final AtomicInteger maxPacketSize = new AtomicInteger(20);

    /**
     * Uptime of the last characteristic write, or -1 if none has arrived yet; read by
     * getTimeSinceLastWriteMs.
     */
    @NonNull
    private final AtomicLong lastWriteTimeMs = new AtomicLong(-1);

    public BBtleGattSvrCallback() {
        this.handlerThread = new HandlerThreadPoster("BBtleGattSvrCallback").start();
    }

    @Override
    public void onMtuChanged(@NonNull BluetoothDevice device, int mtu) {
        // Null arguments are dropped here and in every callback below, despite the annotations, so
        // the abstract handlers never receive them.
        if (device == null) {
            return;
        }
        // Payload size is the MTU minus the 3 byte ATT header
        int newMaxPacketSize = mtu - 3;
        // Stored before posting, so getMaxPacketSize returns the new size even before
        // onMaxPacketSizeChanged has run; e.g. an MTU of 185 gives 182.
        maxPacketSize.set(newMaxPacketSize);
        handlerThread.post(new Runnable() {
            @Override
            public void run() {
                onMaxPacketSizeChanged(device, newMaxPacketSize);
            }
        });
    }

    @Override
    public final void onCharacteristicReadRequest(@NonNull final BluetoothDevice device, final int requestId, final int offset, @NonNull final BluetoothGattCharacteristic characteristic) {
        if ((device == null) || (characteristic == null)) {
            return;
        }
        handlerThread.post(new Runnable() {
            @Override
            public void run() {
                onCharReadRequest(device, requestId, offset, characteristic);
            }
        });
    }

    @Override
    public final void onCharacteristicWriteRequest(@NonNull final BluetoothDevice device, final int requestId, @NonNull final BluetoothGattCharacteristic characteristic, final boolean preparedWrite, final boolean responseNeeded, final int offset, @NonNull final byte[] data) {
        if ((device == null) || (characteristic == null) || (data == null)) {
            return;
        }
        // Stamped on the callback thread when the write arrives, not when the queued handler runs,
        // so queue delays do not skew getTimeSinceLastWriteMs.
        lastWriteTimeMs.set(TimePeriod.upTimeMs());
        handlerThread.post(new Runnable() {
            @Override
            public void run() {
                // Arguments are reordered for the subclass: characteristic comes before device,
                // and preparedWrite is not passed on.
                onCharWriteRequest(characteristic, device, data, responseNeeded, requestId, offset);
            }
        });
    }

    @Override
    public final void onConnectionStateChange(@NonNull final BluetoothDevice device, final int status, final int newState) {
        if (device == null) {
            return;
        }
        handlerThread.post(new Runnable() {
            @Override
            public void run() {
                // Only newState is forwarded; status is not passed to the subclass.
                onConnectionChange(device, newState);
            }
        });
    }

    @Override
    public final void onDescriptorReadRequest(@NonNull final BluetoothDevice device, final int requestId, final int offset, @NonNull final BluetoothGattDescriptor descriptor) {
        if ((device == null) || (descriptor == null)) {
            return;
        }
        handlerThread.post(new Runnable() {
            @Override
            public void run() {
                onDescripReadRequest(device, requestId, offset, descriptor);
            }
        });
    }

    @Override
    public final void onDescriptorWriteRequest(@NonNull final BluetoothDevice device, final int requestId, @NonNull final BluetoothGattDescriptor descriptor, final boolean preparedWrite, final boolean responseNeeded, final int offset, @NonNull final byte[] data) {
        if ((device == null) || (descriptor == null) || (data == null)) {
            return;
        }
        handlerThread.post(new Runnable() {
            @Override
            public void run() {
                onDescripWriteRequest(device, requestId, descriptor, responseNeeded, offset, data);
            }
        });
    }

    @Override
    public final void onNotificationSent(@NonNull final BluetoothDevice device, final int status) {
        if (device == null) {
            return;
        }
        handlerThread.post(new Runnable() {
            @Override
            public void run() {
                onNotifSent(device, status);
            }
        });
    }

    /**
     * Halt the HandlerThread
     */
    void stop() {
        // Package-private; only the constructor starts the poster, so nothing here starts it
        // again.
        handlerThread.stop();
    }

    public int getMaxPacketSize() {
        return maxPacketSize.get();
    }

    public long getTimeSinceLastWriteMs() {
        long lastWriteTime = lastWriteTimeMs.get();
        // With no write recorded yet, Long.MAX_VALUE reports an infinitely old write, so any
        // elapsed-time threshold check treats it as stale.
        if (lastWriteTime == -1) {
            return Long.MAX_VALUE;
        } else {
            return TimePeriod.upTimeElapsedMs(lastWriteTime);
        }
    }

    /**
     * Each abstract handler below is invoked from a Runnable posted to handlerThread, never
     * directly from the framework callback.
     */
    protected abstract void onCharReadRequest(@NonNull BluetoothDevice device, int requestId, int offset, @NonNull BluetoothGattCharacteristic characteristic);

    protected abstract void onCharWriteRequest(@NonNull BluetoothGattCharacteristic characteristic, @NonNull BluetoothDevice device, @NonNull byte[] data, boolean responseNeeded, int requestId, int offset);

    protected abstract void onConnectionChange(@NonNull BluetoothDevice device, int newState);

    protected abstract void onDescripReadRequest(@NonNull BluetoothDevice device, int requestId, int offset, @NonNull BluetoothGattDescriptor descriptor);

    protected abstract void onDescripWriteRequest(@NonNull BluetoothDevice device, int requestId, @NonNull BluetoothGattDescriptor descriptor, boolean responseNeeded, int offset, @NonNull byte[] data);

    protected abstract void onMaxPacketSizeChanged(BluetoothDevice device, int maxPacketSize);

    protected abstract void onNotifSent(@NonNull BluetoothDevice device, int status);
}
