package com.ralrevio.bolt.service.sys;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Ids used as keys in the BBacklightManager wake lock map. BUTTON and SETTING_SCREEN expire after
 * the configured duration; the others last until removed.
 */
public class BBacklightWakeLock {

    /**
     * Source-retention IntDef: it only lets lint check arguments and has no effect at runtime.
     */
    @IntDef({ BUTTON, QR_SCREEN, SETTING_ON, SETTING_SCREEN, TEST_MODE })
    @Retention(RetentionPolicy.SOURCE)
    public @interface BBacklightWakeLockEnum {
    }

    /**
     * User button press.
     */
    public static final int BUTTON = 0;

    /**
     * Reading a QR code.
     */
    public static final int QR_SCREEN = 1;

    /**
     * Backlight is set to ON.
     */
    public static final int SETTING_ON = 2;

    /**
     * Viewing a setting screen.
     */
    public static final int SETTING_SCREEN = 3;

    /**
     * Activity is in test mode.
     */
    public static final int TEST_MODE = 4;

}
