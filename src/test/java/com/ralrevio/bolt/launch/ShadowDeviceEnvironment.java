package com.ralrevio.bolt.launch;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part: the device's storage is built in and mounted from boot, where Robolectric starts with it removed.
 * Registered for every test and the start command in robolectric.properties.
 */
@Implements(Environment.class)
public class ShadowDeviceEnvironment extends ShadowEnvironment {

    @Implementation
    protected static String getExternalStorageState() {
        return Environment.MEDIA_MOUNTED;
    }
}
