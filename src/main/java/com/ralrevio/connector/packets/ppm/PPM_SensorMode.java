/*
 * Defines the three sensor-mode constants and turns them into names. Any other value goes to
 * Logger.assert_ and comes back as "UNKNOWN_" plus the number, for example "UNKNOWN_7".
 */
package com.ralrevio.connector.packets.ppm;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class PPM_SensorMode {

    /**
     * These values are not the wire sub-command codes. The requests in PPM_SensorModeCodec send 3
     * for SINGLE and 1 for PEDALLING_MONITOR.
     */
    public static final int SINGLE = 0;
    public static final int DUAL = 1;
    public static final int PEDALLING_MONITOR = 2;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({SINGLE, DUAL, PEDALLING_MONITOR})
    public @interface PPM_SensorModeEnum {
    }

    @NonNull
    public static String toString(@PPM_SensorModeEnum int sensorMode) {
        switch (sensorMode) {
            case SINGLE:
                return "SINGLE";
            case DUAL:
                return "DUAL";
            case PEDALLING_MONITOR:
                return "PEDALLING_MONITOR";
        }
        Logger.assert_(sensorMode);
        return "UNKNOWN_" + sensorMode;
    }
}
