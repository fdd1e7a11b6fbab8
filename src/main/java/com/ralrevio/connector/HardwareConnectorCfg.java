/*
 * Holds the adjustable Bluetooth LE GATT settings behind the BTLEGattCfg interface and keeps each
 * one under its own key in a single Prefs store named "HardwareConnectorCfg". Each getter reads
 * its key and passes a default. Two of those defaults depend on the phone's reported manufacturer
 * or model. Each setter logs the new value and writes it under the same key string, so a getter
 * and its setter must spell the key identically or a written value is never read back. reset calls
 * clearAll on that same store.
 */
package com.ralrevio.connector;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import com.ralrevio.common.android.Prefs;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.devices.btle.BTLEGattCfg;

public class HardwareConnectorCfg implements BTLEGattCfg {

    @NonNull
    private static final Logger L = new Logger("HardwareConnectorCfg");

    /**
     * One store shared by every getter, every setter and reset.
     */
    @NonNull
    private final Prefs mPrefs;

    public HardwareConnectorCfg(@NonNull Context context) {
        mPrefs = new Prefs(context, "HardwareConnectorCfg");
    }

    //
    // BTLE Connection-Event delay
    //

    @Override
    public int getBtleConnectionEventDelayMs() {
        // A stored value always wins over this default. The default is 0 ms when
        // Build.MANUFACTURER is exactly "RalreVio" and 2000 ms for every other maker.
        int defaultDelay;
        switch (Build.MANUFACTURER) {
            case "RalreVio":
                defaultDelay = 0;
                break;
            default:
                defaultDelay = 2000;
                break;
        }
        return mPrefs.getInt("btleConnectionEventDelayMs", defaultDelay);
    }

    public void setBtleConnectionEventDelayMs(int ms) {
        L.i("setBtleConnectionEventDelayMs", ms);
        mPrefs.putInt("btleConnectionEventDelayMs", ms);
    }

    //
    // BTLE Gatt Refresh Mode
    //

    @NonNull
    @Override
    public BTLEGattCfgGattRefreshMode getBtleGattRefreshMode() {
        // The mode is stored as its int code. The default is passed twice: its code goes to getInt
        // for a missing key, and the constant itself goes to fromCode as the fallback argument.
        BTLEGattCfgGattRefreshMode defaultValue = BTLEGattCfgGattRefreshMode.REFRESH_ON_DFU_IMMINENT_DISCONNECT;
        int code =  mPrefs.getInt("btleGattRefreshMode", defaultValue.getCode());
        return BTLEGattCfgGattRefreshMode.fromCode(code, defaultValue);
    }

    public void setBtleGattRefreshMode(@NonNull BTLEGattCfgGattRefreshMode mode) {
        L.i("setBtleGattRefreshMode", mode);
        mPrefs.putInt("btleGattRefreshMode", mode.getCode());
    }

    //
    // BTLE Large MTU Packet Size
    //
    
    @Override
    public int getBtleLargeMtuPacketSize() {
        // Build.MODEL must match one of the listed strings exactly. With nothing stored, "XT1575"
        // yields 0 and any model outside the five listed yields 253. A stored value overrides
        // both.
        int defaultPacketSize = 253;
        switch (Build.MODEL) {
            // Devices that get no large MTU packet size by default
            case "ONE A2003":
            case "ONE A2005":
            case "Mi-4c":
            case "XT1575":
            case "Lenovo X3a40":
                defaultPacketSize = 0;
                break;
        }
        return mPrefs.getInt("btleLargeMtuPacketSize", defaultPacketSize);
    }

    public void setBtleLargeMtuPacketSize(int packetSize) {
        L.i("setBtleLargeMtuPacketSize", packetSize);
        mPrefs.putInt("btleLargeMtuPacketSize", packetSize);
    }
    
    //
    // BTLE Auto Connect
    //

    @Override
    public boolean isBtleAutoConnect() {
        // Defaults to false when no value has been stored.
        return mPrefs.getBoolean("isBtleAutoConnect", false);
    }

    public void setBtleAutoConnect(boolean isBtleAutoConnect) {
        L.i("setBtleAutoConnect", isBtleAutoConnect);
        mPrefs.putBoolean("isBtleAutoConnect", isBtleAutoConnect);
    }

    //
    // BTLE Discovery Required
    //

    @Override
    public boolean isBtlePreDiscoveryRequired() {
        // Defaults to true, unlike the other two boolean settings, so it stays on until
        // setBtlePreDiscoveryRequired(false) is stored.
        return mPrefs.getBoolean("isBtlePreDiscoveryRequired", true);
    }

    public void setBtlePreDiscoveryRequired(boolean btlePreDiscoveryRequired) {
        L.i("setBtlePreDiscoveryRequired", btlePreDiscoveryRequired);
        mPrefs.putBoolean("isBtlePreDiscoveryRequired", btlePreDiscoveryRequired);
    }

    //
    // Toggle Notifications Required
    //

    @Override
    public boolean isBtleToggleOnCharChangeImminent() {
        // Defaults to false when no value has been stored.
        return mPrefs.getBoolean("isBtleToggleOnCharChangeImminent", false);
    }

    public void setBtleToggleOnCharChangeImminent(boolean btleToggleOnCharChangeImminent) {
        L.i("setBtleToggleOnCharChangeImminent", btleToggleOnCharChangeImminent);
        mPrefs.putBoolean("isBtleToggleOnCharChangeImminent", btleToggleOnCharChangeImminent);
    }

    //
    // Reset
    //

    public void reset() {
        L.i("reset");
        // Clears every key in the shared store, including all six settings above, in one call.
        mPrefs.clearAll();
    }
}
