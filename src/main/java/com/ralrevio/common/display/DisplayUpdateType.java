/*
 * Defines the integer codes 0x00 to 0x0B for kinds of display update and turns a code into its
 * name string; there is no lookup from name to code.
 */
package com.ralrevio.common.display;

import android.support.annotation.IntDef;

import com.ralrevio.common.log.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class DisplayUpdateType {

    /**
     * SOURCE retention limits the IntDef to a lint check, so at runtime any int can still reach
     * toString.
     */
    @IntDef({
            VALUE,
            FRAME,
            ALIGN,
            FONT,
            FORMAT,
            MASK,
            SCROLL,
            DELAY,
            ENABLED,
            HIDDEN,
            VALUE_UINT8,
            VALUE_DECIMAL8,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface DisplayUpdateTypeEnum {
    }

    /**
     * The codes are consecutive from 0x00 to 0x0B, so VALUE is 0 and is not a sentinel; this set
     * has no UNKNOWN code.
     */
    public static final int VALUE = 0x00;
    public static final int FRAME = 0x01;
    public static final int ALIGN = 0x02;
    public static final int FONT = 0x03;
    public static final int FORMAT = 0x04;
    public static final int MASK = 0x05;
    public static final int SCROLL = 0x06;
    public static final int DELAY = 0x07;
    public static final int ENABLED = 0x08;
    public static final int HIDDEN = 0x09;
    /**
     * VALUE_UINT8 and VALUE_DECIMAL8 come after HIDDEN, at 0x0A and 0x0B, and are separate codes
     * from plain VALUE at 0x00.
     */
    public static final int VALUE_UINT8 = 0x0A;
    public static final int VALUE_DECIMAL8 = 0x0B;

    /**
     * The case labels are qualified with the class name but resolve to the same constants; for
     * example, 0x06 returns "SCROLL".
     */
    public static String toString(@DisplayUpdateTypeEnum int type) {
        switch (type) {
            case DisplayUpdateType.VALUE:
                return "VALUE";
            case DisplayUpdateType.FRAME:
                return "FRAME";
            case DisplayUpdateType.ALIGN:
                return "ALIGN";
            case DisplayUpdateType.FONT:
                return "FONT";
            case DisplayUpdateType.FORMAT:
                return "FORMAT";
            case DisplayUpdateType.MASK:
                return "MASK";
            case DisplayUpdateType.SCROLL:
                return "SCROLL";
            case DisplayUpdateType.DELAY:
                return "DELAY";
            case DisplayUpdateType.ENABLED:
                return "ENABLED";
            case DisplayUpdateType.HIDDEN:
                return "HIDDEN";
            case DisplayUpdateType.VALUE_UINT8:
                return "VALUE_UINT8";
            case DisplayUpdateType.VALUE_DECIMAL8:
                return "VALUE_DECIMAL8";
            // Any int outside 0x00 to 0x0B, such as 0x0C or -1, goes to Logger.assert_, and the
            // empty string is returned if that call returns.
            default:
                Logger.assert_(type);
                return "";
        }
    }
}
