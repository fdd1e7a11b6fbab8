/*
 * Fills two secure settings that Robolectric leaves unset: it answers a fixed ANDROID_ID and an
 * enabled mock-location setting, through both the plain and the per-user getString paths.
 */
package com.ralrevio.bolt.launch;

import android.content.ContentResolver;
import android.provider.Settings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

/**
 * The host's part: a device always has an ANDROID_ID, which Robolectric leaves unset, and the device's developer
 * options allow mock locations (the app's mock route playback). Registered for every test and the start command in
 * robolectric.properties, so the app finds them already in Application.onCreate.
 */
@Implements(Settings.Secure.class)
public class ShadowDeviceSettings extends ShadowSettings.ShadowSecure {

    /**
     * The fixed value answered for ANDROID_ID whenever no test has stored one.
     */
    static final String ANDROID_ID = "5eed0b017c0de001";

    @Implementation
    protected static String getString(ContentResolver cr, String name) {
        return orDevice(name, ShadowSettings.ShadowSecure.getString(cr, name));
    }

    @Implementation
    protected static String getStringForUser(ContentResolver cr, String name, int userHandle) {
        return orDevice(name, ShadowSettings.ShadowSecure.getStringForUser(cr, name, userHandle));
    }

    /** The device's value of a setting nothing has set. */
    private static String orDevice(String name, String value) {
        // A value that a test stored always wins over these defaults, including for ANDROID_ID.
        if (value != null) {
            return value;
        }
        if (Settings.Secure.ANDROID_ID.equals(name)) {
            return ANDROID_ID;
        }
        // "1" reads as the mock-location setting being on; every other unset setting still reads
        // as null.
        return Settings.Secure.ALLOW_MOCK_LOCATION.equals(name) ? "1" : null;
    }
}
