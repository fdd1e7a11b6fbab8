/*
 * Reports Bluetooth LE availability and wraps adapter and manager calls: enable and disable,
 * bonded and connected devices, LE state and a location-provider check. checkStatus orders its
 * tests: no adapter gives BT_NOT_SUPPORTED, no LE feature gives BTLE_NOT_SUPPORTED, and otherwise
 * the adapter's on/off state decides. checkEnableBtle builds on that result to show the system
 * enable prompt. getBondedDevices can narrow bonded devices to those GATT-connected via
 * getConnectedDevices, which returns an empty set while Bluetooth is off.
 */
package com.ralrevio.connector.util.btle;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.android.BTAdapter;
import com.ralrevio.common.log.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BTLEChecker {

    /**
     * BT_NOT_SUPPORTED means no adapter at all; BTLE_NOT_SUPPORTED covers a missing LE feature and
     * any exception during the check.
     */
    public enum BTLEStatus {
        BT_NOT_SUPPORTED,
        BTLE_ENABLED,
        BTLE_NOT_ENABLED,
        BTLE_NOT_SUPPORTED;

        /** @return true if BLE is supported and enabled */
        public boolean isEnabled() {
            return this == BTLE_ENABLED;
        }

        /**
         * @return true if Bluetooth LE is supported and not enabled
         */
        public boolean isNotEnabled() {
            return this == BTLE_NOT_ENABLED;
        }

        /** @return true if BLE is supported */
        public boolean isSupported() {
            // True for both LE states, whether or not the radio is currently on.
            return this == BTLE_ENABLED || this == BTLE_NOT_ENABLED;
        }
    }

    @NonNull
    private final static Logger L = new Logger("BTLEChecker");

    /**
     * Prompts only when LE is supported but switched off. The user's answer arrives in the
     * activity's onActivityResult under requestCode.
     */
    public static void checkEnableBtle(@NonNull Activity activity, int requestCode) {
        BTLEStatus btleStatus = BTLEChecker.checkStatus(activity);
        if (btleStatus.isNotEnabled()) {
            // Bluetooth not enabled?!
            activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode);
        }
    }

    @NonNull
    public static BTLEStatus checkStatus(@NonNull Context context) {
        try {
            // The adapter is checked before the LE feature, so a device with no Bluetooth reports
            // BT_NOT_SUPPORTED rather than BTLE_NOT_SUPPORTED.
            BTAdapter btAdapter = BTAdapter.getDefaultAdapter();
            if (btAdapter == null) {
                return BTLEStatus.BT_NOT_SUPPORTED;
            }
            if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                return BTLEStatus.BTLE_NOT_SUPPORTED;
            }

            return btAdapter.isEnabled() ? BTLEStatus.BTLE_ENABLED : BTLEStatus.BTLE_NOT_ENABLED;
        } catch (Exception e) {
            // Any failure while checking is reported as LE not supported, so checkEnableBtle will
            // not prompt.
            return BTLEStatus.BTLE_NOT_SUPPORTED;
        }
    }

    @Deprecated
    public static boolean disable() {
        BTAdapter btAdapter = BTAdapter.getDefaultAdapter();
        if (btAdapter == null) return false;
        // Returns false when no adapter exists, otherwise whatever the adapter's disable call
        // reports.
        return btAdapter.disable();
    }

    public static boolean enable() {
        BTAdapter btAdapter = BTAdapter.getDefaultAdapter();
        if (btAdapter == null) return false;
        // Returns false when no adapter exists, otherwise whatever the adapter's enable call
        // reports.
        return btAdapter.enable();
    }

    @Deprecated
    @Nullable
    public static BTAdapter getBluetoothAdapter() {
        return BTAdapter.getDefaultAdapter();
    }

    @Nullable
    public static BluetoothManager getBluetoothManager(@NonNull Context context) {
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    @NonNull
    public static Set<BluetoothDevice> getBondedDevices(@NonNull Context context, boolean connectedOnly) {
        BTAdapter btAdapter = BTAdapter.getDefaultAdapter();
        if (btAdapter == null) {
            // A fresh empty set is returned without Bluetooth, so callers can iterate without null
            // checks.
            return new HashSet<BluetoothDevice>(); // BT not present
        }

        Set<BluetoothDevice> bonded = btAdapter.getBondedDevices();

        if (!connectedOnly) {
            // Unfiltered case returns the adapter's set directly rather than a copy.
            return bonded;
        }

        // Intersection by iterating connected devices: bonded {A, B} and connected {B, C} give
        // {B}.
        Set<BluetoothDevice> list = new HashSet<BluetoothDevice>();
        Set<BluetoothDevice> connected = getConnectedDevices(context);

        for (BluetoothDevice device : connected) {
            if (bonded.contains(device)) {
                list.add(device);
            }
        }

        return list;
    }

    public static int getBtleState() {
        BTAdapter btAdapter = BTAdapter.getDefaultAdapter();
        // -1 signals no adapter; otherwise the adapter's LE state value is passed through.
        return btAdapter != null ? (btAdapter.getBtleState()) : -1;
    }

    @NonNull
    public static Set<BluetoothDevice> getConnectedDevices(@NonNull Context context) {
        // While Bluetooth is off, the system manager is never queried and an empty set comes back.
        if (!isEnabled()) {
            return new HashSet<BluetoothDevice>();
        }

        BluetoothManager btManager = getBluetoothManager(context);
        if (btManager == null) {
            return new HashSet<BluetoothDevice>();
        }

        // Only GATT connections are listed, so devices connected over classic profiles alone do
        // not appear.
        List<BluetoothDevice> btDevices = btManager.getConnectedDevices(BluetoothProfile.GATT);

        if (btDevices == null) {
            return new HashSet<BluetoothDevice>();
        }

        // Copies the list into a set, so any duplicate device entries collapse to one.
        Set<BluetoothDevice> list = new HashSet<BluetoothDevice>();
        for (BluetoothDevice btDevice : btDevices) {
            list.add(btDevice);
        }

        return list;
    }

    public static boolean isEnabled() {
        BTAdapter btAdapter = BTAdapter.getDefaultAdapter();
        return btAdapter != null && btAdapter.isEnabled();
    }

    /**
     * Returns true if location service is available (GPS or Network).
     */
    public static boolean isLocationServiceForBtleOk(@NonNull Context context) {

        // A missing LocationManager is logged and treated as no location service.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            L.e("isLocationServiceForBtleOk no LocationManager");
            return false;
        }

        // Each provider is checked in its own try, so an exception from the GPS check still lets
        // the network check run; GPS is tried first and either one enabled returns true.
        try {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                return true;
            }
        } catch (Exception e) {
            L.e("isLocationServiceForBtleOk Exception (GPS)", e);
            e.printStackTrace();
        }

        try {
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                return true;
            }
        } catch (Exception e) {
            L.e("isLocationServiceForBtleOk Exception (NETWORK)", e);
            e.printStackTrace();
        }

        // Reached when neither provider is enabled or both checks threw.
        return false;
    }
}
