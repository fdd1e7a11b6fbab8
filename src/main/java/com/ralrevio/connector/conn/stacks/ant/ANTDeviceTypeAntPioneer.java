/*
 * Holds int device-type codes for the ANT Pioneer network, with a source-retained IntDef that lets
 * lint flag annotated ints other than UNKNOWN, PIONEER_PM_L and PIONEER_PM_R.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ANTDeviceTypeAntPioneer {

    public static final int UNKNOWN = 0xFF;

    public static final int PIONEER_PM_L = 0x41;

    public static final int PIONEER_PM_R = 0x40;

    @IntDef(value = {UNKNOWN, PIONEER_PM_L, PIONEER_PM_R})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ANTDeviceTypeAntPioneerEnum {
    }

}
