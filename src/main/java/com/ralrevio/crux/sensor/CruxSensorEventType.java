/*
 * Integer codes for sensor event types. CruxSensor.onSensorEvent acts on MANUAL_ZERO, whose
 * subtypes 0 to 2 give the calibration result, and on NEW_CAPABILITY, whose subtype is a
 * capability code; it ignores other types.
 */
package com.ralrevio.crux.sensor;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxSensorEventType {

    public static final int CONNECTION_STATE_CHANGED = 0;
    public static final int AVAILABILITY_CHANGED = 1;
    public static final int SPINDOWN = 2;
    public static final int MANUAL_ZERO = 3;
    public static final int NEW_CAPABILITY = 4;

    @IntDef({ CONNECTION_STATE_CHANGED, AVAILABILITY_CHANGED, SPINDOWN, MANUAL_ZERO, NEW_CAPABILITY})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxSensorEventTypeEnum {}
}
