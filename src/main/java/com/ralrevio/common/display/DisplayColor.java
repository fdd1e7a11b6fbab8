/*
 * Maps a small set of display colour codes to display names and to Android colour ints, and parses
 * names back to codes. A static table built from getString lets fromString look names up without
 * regard to case, so each name string is tied to its code in one place.
 */
package com.ralrevio.common.display;

import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DisplayColor {

    public static final int INVALID     = 255;

    public static final int BLACK       = 0;
    public static final int DARK_GREY   = 1;
    public static final int LIGHT_GREY  = 2;
    public static final int WHITE       = 3;
    public static final int NONE        = 4;

    @IntDef(flag = true, value = {
            BLACK, DARK_GREY, LIGHT_GREY, WHITE, NONE })

    @Retention(RetentionPolicy.SOURCE)
    public @interface DisplayColorEnum {}

    @NonNull private static int[] VALUES        = { BLACK, DARK_GREY, LIGHT_GREY, WHITE, NONE, INVALID };
    /**
     * VALUES must be declared above this map and the static block, because static initialisers run
     * in source order and the loop reads VALUES.
     */
    @NonNull private static final Map<String,Integer> STRINGS = new HashMap<>();

    static {
        for (int value : VALUES) {
            // Keys are upper-cased names, so the table holds "DARKGRAY" for 1 and also "INVALID"
            // for 255.
            STRINGS.put(getString(value).toUpperCase(Locale.US), value);
        }
    }

    /**
     * Returns defaultColor for null or unknown text: "darkgray" gives 1, but "DarkGrey" is not a
     * key and yields the default. "Invalid" returns 255 rather than the default.
     */
    public static Integer fromString(String data, @NonNull Integer defaultColor) {
        Integer color = null;
        if (data != null) {
            color = STRINGS.get(data.toUpperCase(Locale.US));
        }
        if (color == null) {
            return defaultColor;
        } else {
            return color;
        }
    }

    @ColorInt public static int getAndroidColorCode(@DisplayColorEnum int color) {
        switch (color) {
            case BLACK:      return Color.BLACK;
            case DARK_GREY:  return Color.DKGRAY;
            case LIGHT_GREY: return Color.LTGRAY;
            case WHITE:      return Color.WHITE;
            case NONE:       return Color.TRANSPARENT;
            // NONE and INVALID both render as fully transparent.
            case INVALID:    return Color.TRANSPARENT;
        }
        Logger.assert_(color);
        return Color.TRANSPARENT;
    }

    @NonNull public static String getString(@DisplayColorEnum int color) {
        switch (color) {
            case BLACK:      return "Black";
            case DARK_GREY:  return "DarkGray";
            case LIGHT_GREY: return "LightGray";
            case WHITE:      return "White";
            case NONE:       return "None";
            case INVALID:    return "Invalid";
        }

        Logger.assert_(color);
        return "Invalid";
    }

}
