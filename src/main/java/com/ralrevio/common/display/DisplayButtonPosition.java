/*
 * Numeric codes for five hardware button positions and the touchscreen, used to pick a button slot
 * in DisplayButtonCfg. The non-front values are distinct single bits (1, 2, 4, 8, 16), while FRONT
 * is 0.
 */
package com.ralrevio.common.display;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Button position.
 */
public class DisplayButtonPosition {

    public static final int FRONT       = 0x00;
    public static final int NORTH_EAST  = 0x01;
    public static final int NORTH_WEST  = 0x02;
    public static final int SOUTH_EAST  = 0x04;
    public static final int SOUTH_WEST  = 0x08;

    // Not actually a button
    public static final int SCREEN      = 0x10;

    /**
     * Lists each of the six codes once, in an order different from their numeric values, for
     * callers that iterate over every position.
     */
    @DisplayButtonPositionEnum
    @NonNull public static final int[] VALUES = {
            DisplayButtonPosition.NORTH_WEST,
            DisplayButtonPosition.NORTH_EAST,
            DisplayButtonPosition.SOUTH_WEST,
            DisplayButtonPosition.SOUTH_EAST,
            DisplayButtonPosition.SCREEN,
            DisplayButtonPosition.FRONT,
    };

    @IntDef(flag = true, value = {
            FRONT, NORTH_EAST, NORTH_WEST, SOUTH_EAST, SOUTH_WEST, SCREEN })

    @Retention(RetentionPolicy.SOURCE)
    public @interface DisplayButtonPositionEnum {}

}
