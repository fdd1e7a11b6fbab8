/*
 * Integer codes for data groups, numbered 0 to 7, plus a marker annotation for ints holding one.
 */
package com.ralrevio.common.display;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class DisplayDataGroup {

    /**
     * Kept only in source, so it has no effect at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface DisplayDataGroupEnum { }

    public static final int BIKE_CAD = 0;
    public static final int DIST = 1;
    public static final int HR = 2;
    public static final int LAP = 3;
    public static final int SPEED = 4;
    public static final int TIME = 5;
    public static final int BIKE_POWER = 6;
    public static final int OTHER = 7;

}
