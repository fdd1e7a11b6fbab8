/*
 * Plays a BLE sensor through Robolectric's Bluetooth shadows. Services are added with service()
 * before the app connects. The connection interceptor reads them when the app opens GATT, making
 * them discoverable and letting them notify. advertise() hands a scan result to every running
 * scan, and connectWhenAsked() repeats that until the app opens a GATT, then reports the link up.
 * Each characteristic records app writes and can answer them through a responder. Answers come
 * back on the main looper through notify(), which needs the latest GATT.
 */
package com.ralrevio.bolt.launch;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.support.stdsensors.StdSensor;
import com.ralrevio.support.stdsensors.StdSensorManager;
import com.ralrevio.support.stdsensors.StdSensorProfileManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * A BLE sensor played by the host (Robolectric's Bluetooth shadows): it advertises a name, offers its GATT services
 * when the app connects, keeps what the app writes to it and sends notifications. Paired as the discovery page's
 * save does.
 */
final class BlePeer {

    /**
     * Client Characteristic Configuration descriptor, the one a client writes to turn
     * notifications or indications on.
     */
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    final BluetoothDevice device;
    private final List<BluetoothGattService> mServices = new ArrayList<>();

    BlePeer(String address, String name) {
        // The shadowed adapter returns a device for the address, which gets its name and
        // interceptor here.
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Runs when the app connects, so services added after the connection are never
        // discoverable on that GATT.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            for (BluetoothGattService service : mServices) {
                shadowOf(gatt).addDiscoverableService(service);
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    // Every characteristic may notify, matching the notify property service()
                    // gives them all.
                    shadowOf(gatt).allowCharacteristicNotification(c);
                }
            }
        });
    }

    /**
     * Puts a 16-bit assigned number into the Bluetooth base UUID; 0x2902 gives the CCC value
     * above.
     */
    static UUID uuid16(int code) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", code));
    }

    /** A service with characteristics that notify (and are written to, for control points). */
    BlePeer service(UUID service, UUID... characteristics) {
        BluetoothGattService s = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : characteristics) {
            // Every characteristic gets notify, write and indicate, so one helper serves data and
            // control points alike.
            BluetoothGattCharacteristic c = new Characteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY
                            | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            // Each characteristic gets its own CCC descriptor so the app can enable notifications
            // on it.
            c.addDescriptor(new BluetoothGattDescriptor(CCC,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            ((Characteristic) c).peer = this;
            s.addCharacteristic(c);
        }
        mServices.add(s);
        return this;
    }

    /** The peer's advertisement, as the radio hands a scan result to the app's scans. */
    void advertise() {
        // Builds two advertising structures, each a length byte, a type byte and data. Flags come
        // first with value 0x06, then the complete local name. For a 5-byte name the array is 10
        // bytes and adv[3] is 6.
        byte[] name = device.getName().getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        byte[] adv = new byte[5 + name.length];
        adv[0] = 2;
        adv[1] = 0x01; // flags
        adv[2] = 0x06;
        adv[3] = (byte) (name.length + 1);
        adv[4] = 0x09; // complete local name
        System.arraycopy(name, 0, adv, 5, name.length);
        // Every advertisement reports RSSI -60 and the current elapsed time.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv), -60, SystemClock.elapsedRealtimeNanos());
        // Goes only to scans registered at the moment; with no scan running the advertisement is
        // lost.
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Registers and pairs the peer, as BDiscoveryFragmentSave does for a sensor the user saves. */
    StdSensor pair(HardwareConnectorTypes.SensorType type) {
        StdSensor sensor = StdSensorManager.get().registerCp(new BTLEConnectionParams(device, type));
        StdSensorProfileManager.get().pair(sensor, StdSensorProfileManager.DEFAULT_PROFILE, null);
        return sensor;
    }

    /** Advertises until the app connects, then the link comes up. */
    void connectWhenAsked() {
        // Stops advertising as soon as a GATT exists, after at most 10 rounds, then reports the
        // link up whether or not one appeared; connect needs gatt() to return a GATT.
        for (int i = 0; i < 10 && gatt() == null; i++) {
            advertise();
            LaunchApp.pass(1);
        }
        connect();
        // Three passes let the app react to the connection, such as discovering services.
        LaunchApp.pass(3);
    }

    BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The newest GATT is taken, so after a reconnect the peer talks on the app's current
        // connection.
        return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
    }

    /** The link comes up, as the radio reports it. */
    void connect() {
        BluetoothGatt gatt = gatt();
        // Calls the app's own GATT callback directly, as the radio would when the link comes up.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_CONNECTED);
    }

    /**
     * A characteristic of the peer: it keeps every value the app writes to it (written on the app's BLE queue thread,
     * read on the test's).
     */
    static final class Characteristic extends BluetoothGattCharacteristic {
        /**
         * Copy-on-write because the BLE queue thread appends while the test thread iterates.
         */
        final List<byte[]> written = new CopyOnWriteArrayList<>();
        /** The peer's answer to a value written, indicated back once the write is done; null for none. */
        Function<byte[], byte[]> responder;
        BlePeer peer;

        Characteristic(UUID uuid, int properties, int permissions) {
            super(uuid, properties, permissions);
        }

        @Override
        public boolean setValue(byte[] value) {
            // A clone is kept because the caller may reuse the array after writing.
            written.add(value.clone());
            byte[] response = responder == null ? null : responder.apply(value);
            if (response != null) {
                // The answer is posted, not sent inline, so it reaches the app after the write
                // call has returned.
                new Handler(Looper.getMainLooper()).post(() -> peer.notify(getUuid(), response));
            }
            return super.setValue(value);
        }

        /**
         * Sets the value without recording it or running the responder, so peer-sent values never
         * show up as app writes.
         */
        void peerValue(byte[] value) {
            super.setValue(value);
        }
    }

    Characteristic characteristic(UUID uuid) {
        for (BluetoothGattService s : mServices) {
            BluetoothGattCharacteristic c = s.getCharacteristic(uuid);
            if (c != null) {
                return (Characteristic) c;
            }
        }
        // Only UUIDs added through service() are found; any other fails fast with its UUID.
        throw new IllegalArgumentException(uuid.toString());
    }

    /** The peer notifies a value on a characteristic. */
    void notify(UUID uuid, byte... value) {
        BluetoothGatt gatt = gatt();
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        Characteristic c = characteristic(uuid);
        // The stored value is set before the callback, so an app that reads the characteristic
        // inside the callback sees the new value.
        c.peerValue(value);
        callback.onCharacteristicChanged(gatt, c, value);
    }
}
