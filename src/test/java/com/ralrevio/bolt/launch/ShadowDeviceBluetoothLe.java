/*
 * Shadows the package manager so that FEATURE_BLUETOOTH_LE is reported as present, whatever
 * features Robolectric itself lists.
 */
package com.ralrevio.bolt.launch;

import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * The host's part: the device has a Bluetooth LE radio from boot (its sensors and companion link are BLE), where
 * Robolectric's package manager lists no such feature. Registered for every test and the start command in
 * robolectric.properties.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowDeviceBluetoothLe extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected boolean hasSystemFeature(String name) {
        // Every other feature is still answered by Robolectric, so a test can add more features
        // the usual way.
        return PackageManager.FEATURE_BLUETOOTH_LE.equals(name) || super.hasSystemFeature(name);
    }
}
