/*
 * Maps font codes to their "SystemNN" names and back, and reads the number out of a name. The
 * codes are not contiguous: 0 to 7, then 19 to 28, plus INVALID at 0xff. So a code's value tells
 * you neither the name nor the number in it. The static block builds the reverse map by passing
 * every entry of values through getString, so values, getString and the constants must list the
 * same codes. fromString then looks names up in that map and falls back to reading the text as a
 * raw code.
 */
package com.ralrevio.common.display;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DisplayFont {

    private static final Logger L = new Logger("DisplayFont");

    public static final int SYSTEM10 = 0;
    public static final int SYSTEM19 = 1;
    public static final int SYSTEM26 = 2;
    public static final int SYSTEM33 = 3;
    public static final int SYSTEM48 = 4;
    public static final int SYSTEM12 = 5;
    public static final int SYSTEM14 = 6;
    public static final int SYSTEM16 = 7;
    public static final int SYSTEM18 = 19;
    public static final int SYSTEM24 = 20;
    public static final int SYSTEM30 = 21;
    public static final int SYSTEM36 = 22;
    public static final int SYSTEM42 = 23;
    public static final int SYSTEM52 = 24;
    public static final int SYSTEM62 = 25;
    public static final int SYSTEM76 = 26;
    public static final int SYSTEM94 = 27;
    public static final int SYSTEM39 = 28;

    public static final int INVALID = 0xff;

    /**
     * Feeds the static block below, so a code added to the constants but left out here cannot be
     * found by name in fromString.
     */
    private static int[] values = { SYSTEM10, SYSTEM19, SYSTEM26, SYSTEM33, SYSTEM48, SYSTEM12, SYSTEM14,
            SYSTEM16, SYSTEM18, SYSTEM24, SYSTEM30, SYSTEM36, SYSTEM42, SYSTEM52, SYSTEM62, SYSTEM76,
            SYSTEM94, SYSTEM39, INVALID };

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({ SYSTEM10, SYSTEM19, SYSTEM26, SYSTEM33, SYSTEM48, SYSTEM12, SYSTEM14, SYSTEM16, SYSTEM18,
            SYSTEM24, SYSTEM30, SYSTEM36, SYSTEM42, SYSTEM52, SYSTEM62, SYSTEM76, SYSTEM94, SYSTEM39,
            INVALID })
    public @interface DisplayFontEnum {
    }

    @NonNull
    public static String getString(int font) {
        switch (font) {
        case SYSTEM10:
            return "System10";
        case SYSTEM19:
            return "System19";
        case SYSTEM26:
            return "System26";
        case SYSTEM33:
            return "System33";
        case SYSTEM48:
            return "System48";
        case SYSTEM12:
            return "System12";
        case SYSTEM14:
            return "System14";
        case SYSTEM16:
            return "System16";
        case SYSTEM18:
            return "System18";
        case SYSTEM24:
            return "System24";
        case SYSTEM30:
            return "System30";
        case SYSTEM36:
            return "System36";
        case SYSTEM42:
            return "System42";
        case SYSTEM52:
            return "System52";
        case SYSTEM62:
            return "System62";
        case SYSTEM76:
            return "System76";
        case SYSTEM94:
            return "System94";
        case SYSTEM39:
            return "System39";
        // INVALID has the empty name, so the reverse map ends up with "" mapped to INVALID.
        case INVALID:
            return "";
        // Unknown codes also yield "", after Logger.assert_ is called.
        default:
            Logger.assert_(font);
            return "";
        }
    }

    /**
     * Example: "system26" becomes "SYSTEM26", then "26", then 26. If the text is not all digits
     * once "SYSTEM" is removed, Integer.parseInt throws NumberFormatException; a null string
     * throws NullPointerException.
     */
    public int getHeight(String fontStr) {
        return Integer.parseInt(fontStr.toUpperCase(Locale.US).replace("SYSTEM", ""));
    }

    /**
     * Keys are upper-cased names, which makes lookups case-insensitive.
     */
    private static final Map<String, Integer> STRINGS = new HashMap<>();
    static {
        // Runs after values is initialised, because values is declared above this block.
        for (int i : values) {
            STRINGS.put(getString(i).toUpperCase(Locale.US), i);
        }
    }

    @DisplayFontEnum
    public static int fromString(String str) {
        // Upper-cases with Locale.US so lookups match how the keys were stored; a null argument
        // throws NullPointerException here.
        Integer i = STRINGS.get(str.toUpperCase(Locale.US));
        if (i == null) {
            try {
                // The parsed number is returned as is, without checking it against the constants.
                // For example, "19" yields 19, which is the code of SYSTEM18, not SYSTEM19.
                i = Integer.parseInt(str);
            } catch (Exception e) {
                // Any text that is neither a known name nor an integer ends here and gives
                // INVALID.
                L.e("fromString unrecognized font string", str);
                i = INVALID;
            }
        }
        return i;
    }
}
