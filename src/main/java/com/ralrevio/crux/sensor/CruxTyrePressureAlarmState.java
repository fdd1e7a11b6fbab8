/*
 * Holds the four tyre pressure alarm codes as int constants, a source-only IntDef that limits int
 * parameters to them, and a toString that names a code for logs.
 */
package com.ralrevio.crux.sensor;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxTyrePressureAlarmState {

    public static final int OK      = 0;
    public static final int HIGH    = 1;
    public static final int LOW     = 2;
    public static final int UNKNOWN = 3;

    @NonNull
    public static String toString(int alarmState) {
        switch (alarmState) {
            case OK:
                return "OK";
            case HIGH:
                return "HIGH";
            case LOW:
                return "LOW";
            case UNKNOWN:
                return "UNKNOWN";
            default:
                // Any other value is reported through Logger.assert_ and then gets "ERR" back
                // rather than null.
                Logger.assert_(alarmState);
                return "ERR";
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({OK, HIGH, LOW, UNKNOWN})
    public @interface CruxTyrePressureAlarmStateEnum {}
}
