/*
 * Shadows BluetoothGattServer so that each notification is recorded and then acknowledged on the
 * main looper. Responses are reported as sent. A static field tracks the last server to add a
 * service, and close clears it only while it is still that server. subscribe plays a phone: it
 * raises the connection, then a descriptor write enabling notifications. After that, the app's
 * notifications collect in this server's list, which getNotifications copies out.
 */
package com.ralrevio.bolt.launch;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The host's part: a notification the GATT server sends to a connected phone goes out and is reported sent
 * (onNotificationSent, GATT_SUCCESS), as on the device, where Robolectric's notifyCharacteristicChanged returns false;
 * a response to a phone's request goes out too (Robolectric's sendResponse keeps it, see getResponses, but returns
 * false).
 * A test playing the phone finds the server that serves with {@link #serving()} and reads what was sent with
 * {@link #getNotifications()}. Registered for every test and the
 * start command in robolectric.properties.
 */
@Implements(BluetoothGattServer.class)
public class ShadowDeviceBluetoothGattServer extends ShadowBluetoothGattServer {

    /** A notification as the phone receives it. */
    public static final class Notification {
        public final BluetoothDevice device;
        public final UUID characteristic;
        public final byte[] value;

        Notification(BluetoothDevice device, UUID characteristic, byte[] value) {
            this.device = device;
            this.characteristic = characteristic;
            this.value = value;
        }
    }

    /**
     * volatile, so a server set on one thread is seen by a test reading serving() on another.
     */
    private static volatile BluetoothGattServer serving;

    @RealObject
    private BluetoothGattServer realServer;

    /**
     * Guarded by its own lock in both the writer and the reader.
     */
    private final List<Notification> notifications = new ArrayList<>();

    /** The server that last added a service and is not closed, or null. */
    public static BluetoothGattServer serving() {
        return serving;
    }

    /** The phone connects and subscribes to a characteristic of the served services; that characteristic. */
    public BluetoothGattCharacteristic subscribe(BluetoothDevice phone, UUID uuid) {
        // The connection is reported before the descriptor write, so the app knows the phone
        // before it sees the subscription.
        notifyConnection(phone);
        BluetoothGattCharacteristic found = null;
        for (BluetoothGattService service : realServer.getServices()) {
            // The first service holding the UUID wins; later matches are ignored, and null comes
            // back if no service has it.
            found = found != null ? found : service.getCharacteristic(uuid);
        }
        // Only the first descriptor is written, as request 0 needing a response at offset 0; a
        // characteristic without descriptors is returned with no write.
        if (found != null && !found.getDescriptors().isEmpty()) {
            getGattServerCallback().onDescriptorWriteRequest(phone, 0, found.getDescriptors().get(0), false, true, 0,
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }
        return found;
    }

    @Implementation
    @Override
    protected boolean addService(BluetoothGattService service) {
        // Set before delegating, so even a refused add makes this the serving server.
        serving = realServer;
        return super.addService(service);
    }

    @Implementation
    @Override
    protected void close() {
        // Another server may have added a service since, so only the current one is cleared.
        if (serving == realServer) {
            serving = null;
        }
        super.close();
    }

    @Implementation
    protected boolean notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic,
                                                  boolean confirm) {
        byte[] value = characteristic.getValue();
        synchronized (notifications) {
            notifications.add(new Notification(device, characteristic.getUuid(),
                    value == null ? new byte[0] : Arrays.copyOf(value, value.length)));
        }
        BluetoothGattServerCallback callback = getGattServerCallback();
        if (callback != null) {
            // Posted, not called, so onNotificationSent runs on the main looper after this call
            // has returned.
            new Handler(Looper.getMainLooper()).post(
                    () -> callback.onNotificationSent(device, BluetoothGatt.GATT_SUCCESS));
        }
        return true;
    }

    @Implementation
    @Override
    protected boolean sendResponse(BluetoothDevice device, int requestId, int status, int offset, byte[] value) {
        // The parent still keeps the response for getResponses; only its false result is replaced.
        super.sendResponse(device, requestId, status, offset, value);
        return true;
    }

    /** The notifications sent so far, oldest first. */
    public List<Notification> getNotifications() {
        synchronized (notifications) {
            // A copy, so the caller can iterate while new notifications keep arriving.
            return new ArrayList<>(notifications);
        }
    }
}
