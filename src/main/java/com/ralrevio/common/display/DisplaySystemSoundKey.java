/*
 * Maps the package-private system sound codes 0x00 to 0x05 to their names and back. fromString
 * scans VALUES, names each entry through toString and compares the names case-insensitively,
 * returning UNKNOWN when nothing matches.
 */
package com.ralrevio.common.display;

import android.support.annotation.IntDef;

import com.ralrevio.common.log.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;

/*package*/ class DisplaySystemSoundKey {

    /**
     * With SOURCE retention the IntDef is only a lint check; at runtime any int can still reach
     * toString.
     */
    @IntDef({
            UNKNOWN,

            systemSoundPowerOn,
            systemSoundPowerOff,
            systemSoundButton,
            systemSoundNotApplicable,
            systemSoundAlertDefault,
    })
    @Retention(RetentionPolicy.SOURCE)
    public  @interface DisplaySystemSoundKeyEnum {
    }

    final static int UNKNOWN = 0x00;

    final static int systemSoundPowerOn = 0x01;
    final static int systemSoundPowerOff = 0x02;
    final static int systemSoundButton = 0x03;
    final static int systemSoundNotApplicable = 0x04;
    final static int systemSoundAlertDefault = 0x05;

    /**
     * UNKNOWN is last, so named codes are tried first. Because it is listed at all, "unknown" maps
     * to 0 by a match rather than by the fallback.
     */
    public final static int[] VALUES = {
            systemSoundPowerOn,
            systemSoundPowerOff,
            systemSoundButton,
            systemSoundNotApplicable,
            systemSoundAlertDefault,
            UNKNOWN,
    };

    /**
     * Both sides are lower-cased with Locale.US and trimmed, so " SystemSoundButton " gives 0x03.
     * A null str throws NullPointerException at the first toLowerCase.
     */
    public static int fromString(String str) {
        for (int keyValue : VALUES) {
            String keyStr = toString(keyValue);
            if (keyStr.toLowerCase(Locale.US).trim().equals(str.toLowerCase(Locale.US).trim())) {
                return keyValue;
            }
        }

        return UNKNOWN;
    }

    public static String toString(@DisplaySystemSoundKeyEnum int key) {
        switch (key) {
            case UNKNOWN:
                return "UNKNOWN";

            case systemSoundPowerOn:
                return "systemSoundPowerOn";
            case systemSoundPowerOff:
                return "systemSoundPowerOff";
            case systemSoundButton:
                return "systemSoundButton";
            case systemSoundNotApplicable:
                return "systemSoundNotApplicable";
            case systemSoundAlertDefault:
                return "systemSoundAlertDefault";

            // Only codes outside 0x00 to 0x05 reach this branch, and fromString never passes one
            // because it iterates VALUES. Such a code goes to Logger.assert_, and the empty string
            // is returned if that call returns.
            default:
                Logger.assert_(key);
                return "";
        }
    }
}
