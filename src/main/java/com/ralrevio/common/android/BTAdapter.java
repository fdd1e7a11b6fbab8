/*
 * Wraps a BluetoothAdapter so that each platform call runs inside a try block. Any exception is
 * printed and replaced by a fallback (false, null, an empty set or STATE_OFF), so callers never
 * see it. Instances come only from getDefaultAdapter, which returns null when the platform has no
 * default adapter, so a non-null BTAdapter always holds a real adapter. The scan, advertise and
 * bond methods simply forward to that single adapter, and the permission and API annotations pass
 * the platform's requirements on to callers.
 */
package com.ralrevio.common.android;

import android.Manifest.permission;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.os.Build.VERSION_CODES;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.RequiresPermission;

import java.util.HashSet;
import java.util.Set;

/**
 * Wrapper around BluetoothAdapter that catches the exceptions it throws
 */
public class BTAdapter {

    /**
     * @return null if BTLE is not available
     */
    @Nullable
    public static BTAdapter getDefaultAdapter() {
        // The platform returns null on devices without Bluetooth hardware.
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null)
            return null;
        return new BTAdapter(bluetoothAdapter);
    }

    @NonNull
    private final BluetoothAdapter mBluetoothAdapter;

    /**
     * The constructor is private so that the null check in getDefaultAdapter is the only way in,
     * which keeps mBluetoothAdapter non-null.
     */
    private BTAdapter(@NonNull BluetoothAdapter bluetoothAdapter) {
        mBluetoothAdapter = bluetoothAdapter;
    }

    @RequiresPermission(anyOf = {permission.BLUETOOTH_ADMIN})
    public boolean disable() {
        try {
            // Returns the platform's result. False also covers a thrown exception, such as a
            // SecurityException when BLUETOOTH_ADMIN is not granted.
            return mBluetoothAdapter.disable();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @RequiresPermission(anyOf = {permission.BLUETOOTH_ADMIN})
    public boolean enable() {
        try {
            return mBluetoothAdapter.enable();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * @return null if could not get a BluetoothLeAdvertiser
     */
    @Nullable
    @RequiresApi(api = VERSION_CODES.LOLLIPOP)
    public BluetoothLeAdvertiser getBluetoothLeAdvertiser() {
        try {
            // The platform can also return null here itself, for example when Bluetooth is off, so
            // callers must check for null in either case.
            return mBluetoothAdapter.getBluetoothLeAdvertiser();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * @return null if could not get a BluetoothLeScanner
     */
    @RequiresApi(api = VERSION_CODES.LOLLIPOP)
    @Nullable
    public BluetoothLeScanner getBluetoothLeScanner() {
        try {
            // As with the advertiser, null can come from the platform itself as well as from a
            // caught exception.
            return mBluetoothAdapter.getBluetoothLeScanner();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @NonNull
    public Set<BluetoothDevice> getBondedDevices() {
        try {
            final Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
            // A null platform set and a failure both yield a new, empty, mutable set; a non-null
            // platform set is returned as is.
            if (bondedDevices == null)
                return new HashSet<>();
            return bondedDevices;
        } catch (Exception e) {
            e.printStackTrace();
            return new HashSet<>();
        }
    }

    public int getBtleState() {
        // No separate LE state is queried; this reports the adapter state from getState.
        return getState();
    }

    @Nullable
    public String getName() {
        try {
            return mBluetoothAdapter.getName();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    public BluetoothDevice getRemoteDevice(@NonNull String address) {
        try {
            // The platform throws IllegalArgumentException for an address that is not a valid
            // colon-separated MAC, and that case becomes null here.
            return mBluetoothAdapter.getRemoteDevice(address);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public int getState() {
        try {
            return mBluetoothAdapter.getState();
        } catch (Exception e) {
            e.printStackTrace();
            // A failure is reported as STATE_OFF, so callers treat an unreadable adapter as
            // switched off.
            return BluetoothAdapter.STATE_OFF;
        }
    }

    public boolean isEnabled() {
        try {
            return mBluetoothAdapter.isEnabled();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @RequiresPermission(anyOf = {permission.BLUETOOTH_ADMIN})
    public boolean setName(@NonNull String name) {
        try {
            return mBluetoothAdapter.setName(name);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Deprecated
    @RequiresPermission(anyOf = {permission.BLUETOOTH_ADMIN})
    public boolean startLeScan(@NonNull BluetoothAdapter.LeScanCallback callback) {
        try {
            // Legacy LE scan: the same callback instance must later be passed to stopLeScan to end
            // it.
            return mBluetoothAdapter.startLeScan(callback);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Deprecated
    @RequiresPermission(anyOf = {permission.BLUETOOTH_ADMIN})
    public void stopLeScan(@NonNull BluetoothAdapter.LeScanCallback callback) {
        try {
            // Errors while stopping are only printed, so the caller cannot tell whether the scan
            // actually stopped.
            mBluetoothAdapter.stopLeScan(callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
