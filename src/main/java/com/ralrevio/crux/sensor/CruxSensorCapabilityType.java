/*
 * Integer codes for sensor capabilities; CruxSensor announces TRAINER and MANUAL_ZERO through
 * Parent.onCapability.
 */
package com.ralrevio.crux.sensor;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxSensorCapabilityType {

    public static final int TRAINER = 0;
    public static final int SPINDOWN = 1;
    public static final int MANUAL_ZERO = 2;

    /**
     * Source retention only; capability codes travel as plain ints.
     */
    @IntDef({ TRAINER, SPINDOWN, MANUAL_ZERO})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxSensorCapabilityTypeEnum {}
}
