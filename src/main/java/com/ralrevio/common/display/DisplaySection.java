/*
 * Names five section codes, 0 to 4, and turns a code into its name.
 */
package com.ralrevio.common.display;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@SuppressWarnings("unused")
class DisplaySection {

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({ PAGES, SOUNDS, STRINGS, BUTTONS, BITMAPS })
    public @interface DisplaySectionEnum {
    }

    public static final int PAGES = 0;
    public static final int SOUNDS = 1;
    public static final int STRINGS = 2;
    public static final int BUTTONS = 3;
    public static final int BITMAPS = 4;

    @NonNull
    public static String toString(@DisplaySectionEnum int section) {
        switch (section) {
        case PAGES:
            return "PAGES";
        case SOUNDS:
            return "SOUNDS";
        case STRINGS:
            return "STRINGS";
        case BUTTONS:
            return "BUTTONS";
        case BITMAPS:
            return "BITMAPS";
        // An unknown code still gets a distinct name, such as "UNKNOWN_7" for 7, after
        // Logger.assert_ is called.
        default:
            Logger.assert_(section);
            return "UNKNOWN_" + section;
        }
    }

}
