/*
 * Builds the three objects handed to the BLE advertiser: an advertising payload carrying only the
 * BOLT service UUID, the advertising settings, and a scan response that carries the device name.
 */
package com.ralrevio.bolt.service.btle;

import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.devices.btle.BTLEService;
import com.ralrevio.support.database.StdFileManager;

/**
 * Static helper class that provides the BLE advertising parameters.
 */
class BBtleSettings {
    private static final Logger LOG = new Logger("BBtleSettings");

    @NonNull
    public static AdvertiseData getAdvData() {
        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        // Name and TX power are left out of the advertisement itself; the name goes in the scan
        // response instead.
        builder.addServiceUuid(new ParcelUuid(BTLEService.Type.BOLT.getWahooUuid()));
        builder.setIncludeDeviceName(false);
        builder.setIncludeTxPowerLevel(false);
        return builder.build();
    }

    @NonNull
    public static AdvertiseSettings getAdvSettings() {
        AdvertiseSettings.Builder builder = new AdvertiseSettings.Builder();

        // A marker file on the SD card switches to low-power advertising; without it, balanced
        // mode is used.
        if (StdFileManager.isSdCfgFileExists("cfg_BBtleSettings_AdvertiseSettings_LowPower")) {
            LOG.w("getAdvSettings cfg_BBtleSettings_AdvertiseSettings_LowPower");
            builder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER);
        } else {
            builder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED);
        }

        builder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_LOW);

        // Connectable, so a central that finds the advertisement can open a GATT connection.
        builder.setConnectable(true);
        // A timeout of 0 means advertising runs with no time limit until it is stopped.
        builder.setTimeout(0);
        return builder.build();
    }

    @NonNull
    public static AdvertiseData getScanRsp() {
        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        builder.setIncludeDeviceName(true);
        builder.setIncludeTxPowerLevel(false);
        return builder.build();
    }
}
