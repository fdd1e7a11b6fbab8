/*
 * Holds a fixed set of 18x12 icons, each stored as Base64 text of packed 2-bit pixels, and turns
 * them into names or Android bitmaps. toBitmap decodes the text from encode and unpacks each pixel
 * into a column-by-row grid of values 0 to 3. It then paints every value except 3 with a color
 * from DisplayColor. The resizing overload builds the full-size bitmap first and passes it to
 * DisplayBitmapHelper.resize.
 */
package com.ralrevio.common.display;

import android.graphics.Bitmap;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.ralrevio.common.log.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class DisplayIcon {

    /**
     * These dimensions drive both the unpacking loops and the 2-bit addressing in toBitmap.
     */
    public static final int ICON_WIDTH = 18;
    public static final int ICON_HEIGHT = 12;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({ BATTERY, CLOCK, HEART, HILL, LAP, LIGHTNING, MAP_ARROW, MOUNTAIN, MUSIC, PEDAL,
            QUESTION_MARK, SPEEDO, THERMOSTAT, UP_ARROW, WORKOUT, EXCLAMATION, NONE })
    public @interface DisplayIconEnum {
    }

    public static final int BATTERY = 0;
    public static final int CLOCK = 1;
    public static final int HEART = 2;
    public static final int HILL = 3;
    public static final int LAP = 4;
    public static final int LIGHTNING = 5;
    public static final int MAP_ARROW = 6;
    public static final int MOUNTAIN = 7;
    public static final int MUSIC = 8;
    public static final int PEDAL = 9;
    public static final int QUESTION_MARK = 10;
    public static final int SPEEDO = 11;
    public static final int THERMOSTAT = 12;
    public static final int UP_ARROW = 13;
    public static final int WORKOUT = 14;
    public static final int EXCLAMATION = 15;
    public static final int NONE = 16;

    /**
     * Lists every code in declaration order; the array is public and mutable, so all callers share
     * the same one.
     */
    public static int[] values = { BATTERY, CLOCK, HEART, HILL, LAP, LIGHTNING, MAP_ARROW, MOUNTAIN, MUSIC, PEDAL,
            QUESTION_MARK, SPEEDO, THERMOSTAT, UP_ARROW, WORKOUT, EXCLAMATION, NONE };

    @NonNull
    public static String toString(@DisplayIconEnum int icon) {
        switch (icon) {
        case BATTERY:
            return "BATTERY";
        case CLOCK:
            return "CLOCK";
        case HEART:
            return "HEART";
        case HILL:
            return "HILL";
        case LAP:
            return "LAP";
        case LIGHTNING:
            return "LIGHTNING";
        case MAP_ARROW:
            return "MAP_ARROW";
        case MOUNTAIN:
            return "MOUNTAIN";
        case MUSIC:
            return "MUSIC";
        case PEDAL:
            return "PEDAL";
        case QUESTION_MARK:
            return "QUESTION_MARK";
        case SPEEDO:
            return "SPEEDO";
        case THERMOSTAT:
            return "THERMOSTAT";
        case UP_ARROW:
            return "UP_ARROW";
        case WORKOUT:
            return "WORKOUT";
        case EXCLAMATION:
            return "EXCLAMATION";
        case NONE:
            return "NONE";
        // Unknown codes return "ERR", after Logger.assert_ is called.
        default:
            Logger.assert_(icon);
            return "ERR";
        }
    }

    /**
     * @return the icon as Base64 text of 2-bit pixels, 18x12, row by row.
     */
    @Nullable
    public static String encode(@DisplayIconEnum int icon) {
        switch (icon) {
        case BATTERY:
            return "////////////AwAAwD/////A8///zzz////M8///zzz////M8///DzwAAAD8////////////";
        case CLOCK:
            return "/w8A//8PAAD/P8A/wP/ADz/wA//wDzz8D//Dw/8APzzw/8DAD/z/A/8D/AP8/wAA8P//APD/";
        case HEART:
            return "P8AP8P8AMAD8AwAAAD8AAADwAwAAAP8AAAD8PwAA8P8PAMD//wMA////APz//z/w////z///";
        case HILL:
            return "//////////8/////P/D//z8A////8PD//8AP///A//D/wP8P/8P///AD//8PA////wAAAAAA";
        case LAP:
            return "/z//////w///DwDw/z8AAAzwAwDwADz8w//Dwz//Pzz8///Dw///PzwAAADADwAAAP//////";
        case LIGHTNING:
            return "//8P////P/z////w////A////w/8//8/APz//z8A/P//P/D////A////D////z/8////8P//";
        case MAP_ARROW:
            return "////8P///wD///8A/P//AMD//wMA//8DAPD/DwDA////A/z////w////D//////8////////";
        case MOUNTAIN:
            return "/////////w////8/wP///zD8/8MPD/8DAPzwD//wP/zw///Dw////wD///8PAAAAAPD/////";
        case MUSIC:
            return "////////AADw/w8AAP//8P/w/w//D///8P/w/w//D///8A/w/wAPAP8A8AP/P/D/////////";
        case PEDAL:
            return "//8A////8A///8P/8/8///z8//PDz/8/D/z8/zPw8///ww///w8D/////P//PwD8////////";
        case QUESTION_MARK:
            return "VVVVVVVV/19VVX/VX1X1V/1VVVXVX1VV1V9VVVV/VVVV9VVVVVVVVVVV/VdVVdV/VVVVVVVV";
        case SPEEDO:
            return "////////A/z//wD/8//D/w//D/8/PD/8/8DD8P8D/wD/D/wP8D/A/wD/D/8P////////////";
        case THERMOSTAT:
            return "/w/8////DPz//8/8////wP///w/A////wP///w/8////wP///wPw//8PAPz//wDA//8/AP//";
        case UP_ARROW:
            return "/z/A//8/AMD//8Aw8P8DDw/8D//wD///D//////w////D//////w////D//////w////D///";
        case WORKOUT:
            return "//////8/APD/P/z/8P/wADz8wwMADz8PAMDz8wAAPD88APDwDw/Aw//D/w///wMA////////";
        case EXCLAMATION:
            return "////////APD/PwAPwP8A8ADwAwAPADwA8ADAAwAPADwAAADADwAPAP8D8AD8/wMA/P//////";
        case NONE:
            return "////////////////////////////////////////////////////////////////////////";
        // Unknown codes return null, and toBitmap then passes that null to Base64.decode.
        default:
            Logger.assert_(icon);
            return null;
        }
    }

    /**
     * @return the icon as an 18x12 bitmap, or null if the icon has no data.
     */
    @Nullable
    public static Bitmap toBitmap(@DisplayIconEnum int icon) {
        // Flag 0 is Base64.DEFAULT.
        byte[] bytes = Base64.decode(encode(icon), 0);

        // Only an empty result is rejected; any other array is indexed without a length check. A
        // full icon has 216 pixels at 2 bits each, which is 432 bits, read from bytes 0 through
        // 53.
        if (bytes == null || bytes.length == 0) {
            return null;
        }

        // Indexed as [x][y], matching setPixel(x, y) below.
        int[][] iconColors = new int[DisplayIcon.ICON_WIDTH][DisplayIcon.ICON_HEIGHT];

        for (int j = 0; j < DisplayIcon.ICON_HEIGHT; ++j) {
            for (int i = 0; i < DisplayIcon.ICON_WIDTH; ++i) {
                // Bit offset of the pixel, with pixels stored row after row at 2 bits each.
                // Example: x=5, y=1 gives (5 + 18) * 2 = 46, which is byte 5 at shift 6.
                int bytePos = (i + (DisplayIcon.ICON_WIDTH * j)) * 2;

                // The bit offset divided by 8 picks the byte, and its low 3 bits give the shift.
                // The shift is always even, so a pixel never spans two bytes.
                byte b = bytes[bytePos >> 3];
                int shift = bytePos & 7;
                // The byte is sign-extended to int, but masking with 3 << shift keeps only the
                // pixel's two bits, so the result is always 0 to 3. Pixels fill each byte from the
                // low bits upward.
                int colorInt = (b & (3 << shift)) >> shift;

                iconColors[i][j] = colorInt;
            }
        }

        // Pixels skipped below keep the new bitmap's initial value.
        Bitmap bitmap = Bitmap.createBitmap(18, 12, Bitmap.Config.ARGB_8888);

        for (int i = 0; i < DisplayIcon.ICON_WIDTH; ++i) {
            for (int j = 0; j < DisplayIcon.ICON_HEIGHT; ++j) {

                int color = iconColors[i][j];
                // color 3 is left unpainted
                if (color == 3)
                    continue;

                // Values 0 to 2 reach this line and are mapped to Android colors through
                // DisplayColor.
                int colorCode = DisplayColor.getAndroidColorCode(color);
                bitmap.setPixel(i, j, colorCode);

            }
        }

        return bitmap;
    }

    /**
     * @return the icon resized, or null if the icon has no data.
     */
    @Nullable
    public static Bitmap toBitmap(@DisplayIconEnum int icon, int widthInPixels, int heightInPixels) {
        // Starts from the 18x12 bitmap; null is passed straight back when the icon has no data.
        Bitmap bitmap = toBitmap(icon);
        if (bitmap == null)
            return null;
        return DisplayBitmapHelper.resize(bitmap, heightInPixels, widthInPixels);
    }

}
