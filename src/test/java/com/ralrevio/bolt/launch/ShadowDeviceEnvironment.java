/*
 * Shadows Environment so that external storage always reads as mounted, and leading slashes are
 * stripped from a public-directory type before Robolectric joins it to the storage.
 */
package com.ralrevio.bolt.launch;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * The host's part: the device's storage is built in and mounted from boot, where Robolectric starts with it removed.
 * A public folder is the type's path inside the storage, as Android joins them, also for a type written "/exports/"
 * (Robolectric resolves such a path from the machine's root). Registered for every test and the start command in
 * robolectric.properties.
 */
@Implements(Environment.class)
public class ShadowDeviceEnvironment extends ShadowEnvironment {

    @Implementation
    protected static String getExternalStorageState() {
        return Environment.MEDIA_MOUNTED;
    }

    @Implementation
    protected static File getExternalStoragePublicDirectory(String type) {
        // A type of "/exports/" becomes "exports/", which resolves inside the storage rather than
        // from the machine's root; null is passed on as is.
        return ShadowEnvironment.getExternalStoragePublicDirectory(type == null ? null : type.replaceFirst("^/+", ""));
    }
}
