/*
 * Converts text alignments between lower-case names and small integer codes, and tells which group
 * a code falls in. Codes 0 to 2 are horizontal left, center and right, 3 to 5 are their vertical
 * counterparts, and 0xff marks an unknown or absent value. fromString and getString are inverses
 * for the six real codes. The is* predicates test the position whether or not the code is
 * vertical.
 */
package com.ralrevio.common.display;

import android.support.annotation.IntDef;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Text alignment.
 */
public class DisplayAlignment {

    public static final int LEFT    = 0x00;
    public static final int CENTER  = 0x01;
    public static final int RIGHT    = 0x02;

    public static final int VLEFT   = 0x03;
    public static final int VCENTER = 0x04;
    public static final int VRIGHT   = 0x05;

    /**
     * Returned by fromString for null or unrecognised text, and mapped back to an empty string by
     * getString. It is not part of the annotated set.
     */
    public static final int INVALID = 0xff;

    @IntDef(flag = true, value = {
            LEFT, CENTER, RIGHT, VLEFT, VCENTER, VRIGHT })

    @Retention(RetentionPolicy.SOURCE)
    public @interface DisplayAlignmentEnum {}

    /**
     * Matching ignores case, so "VCenter" gives VCENTER (4). Any other non-null text is reported
     * through Logger.assert_ before INVALID is returned.
     */
    public static @DisplayAlignmentEnum int fromString(@Nullable String data) {
        if (data != null) {
            switch (data.toLowerCase()) {
                case "left":    return LEFT;
                case "center":  return CENTER;
                case "right":    return RIGHT;
                case "vleft":   return VLEFT;
                case "vcenter": return VCENTER;
                case "vright":   return VRIGHT;
                default:        Logger.assert_(data.toLowerCase()); return INVALID;
            }
        } else {
            return INVALID;
        }
    }

    public static String getString(@DisplayAlignmentEnum int alignment) {
        switch (alignment) {
            case LEFT:    return "left";
            case CENTER:  return "center";
            case RIGHT:    return "right";
            case VLEFT:   return "vleft";
            case VCENTER: return "vcenter";
            case VRIGHT:   return "vright";
            case INVALID: return "";
            // Codes outside the known set also yield an empty string, but they are reported first.
            default:      Logger.assert_(alignment); return "";
        }
    }

    /**
     * Checks position only: both CENTER and VCENTER count, while left or right codes of either
     * kind give false.
     */
    public static boolean isCenter(@DisplayAlignmentEnum int alignment) {
        switch (alignment) {
            case CENTER:
            case VCENTER:
                return true;
            default:
                return false;
        }
    }

    public static boolean isRight(@DisplayAlignmentEnum int alignment) {
        switch (alignment) {
            case RIGHT:
            case VRIGHT:
                return true;
            default:
                return false;
        }
    }

    public static boolean isVertical(@DisplayAlignmentEnum int alignment) {
        switch (alignment) {
            case VLEFT:
            case VCENTER:
            case VRIGHT:
                return true;
            default:
                return false;
        }
    }

}
