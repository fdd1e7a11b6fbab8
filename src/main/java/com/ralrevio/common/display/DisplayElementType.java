/*
 * Integer codes for display element kinds, written as the first byte of each element's binary
 * record. The IntDef annotation lets lint check int parameters against this set. The codes are not
 * contiguous, and INVALID is 0xFF, which DisplayElementGroup returns as its own type code.
 */
package com.ralrevio.common.display;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

class DisplayElementType {

    @Retention(RetentionPolicy.SOURCE)
    @IntDef(
            value = {
                    WF_DISPLAY_ELEMENT_PAGE,
                    WF_DISPLAY_ELEMENT_RECT,
                    WF_DISPLAY_ELEMENT_STRING,
                    WF_DISPLAY_ELEMENT_BITMAP,
                    WF_DISPLAY_ELEMENT_GLOBAL_STRING,
                    WF_DISPLAY_ELEMENT_GLOBAL_BITMAP,
                    WF_DISPLAY_ELEMENT_GLOBAL_SOUND,
                    WF_DISPLAY_ELEMENT_INVALID
            }
    )
    public @interface DisplayElementTypeEnum {
    }

    public static final int WF_DISPLAY_ELEMENT_PAGE 			= 0x01;
    public static final int WF_DISPLAY_ELEMENT_RECT 			= 0x03;
    public static final int WF_DISPLAY_ELEMENT_STRING 		= 0x04;
    public static final int WF_DISPLAY_ELEMENT_BITMAP 		= 0x06;
    public static final int WF_DISPLAY_ELEMENT_GLOBAL_STRING 	= 0x09;
    public static final int WF_DISPLAY_ELEMENT_GLOBAL_BITMAP 	= 0x0a;
    public static final int WF_DISPLAY_ELEMENT_GLOBAL_SOUND 	= 0x08;
    public static final int WF_DISPLAY_ELEMENT_INVALID 		= 0xff;
}
