/*
 * Enumerates the values a display field can show. Each constant carries a default icon number, a
 * maximum value length, a sample value and a group number, passed to the constructor in that
 * order. Callers map a type to its icon string or its update key, or map a stored name back to a
 * type with fromString, which returns null instead of throwing for an unknown name.
 */
package com.ralrevio.support.rflkt;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.display.DisplayIcon;
import com.ralrevio.common.log.Logger;

public enum DisplayDataType {

    BIKE_CAD_CURRENT(9, 3, "67", 0),
    BIKE_CAD_LAP_AV(9, 3, "55", 0),
    BIKE_CAD_LAP_AVMAX(9, 7, "55 / 78", 0),
    BIKE_CAD_LAP_MAX(9, 3, "78", 0),
    BIKE_CAD_PREVLAP_AV(9, 3, "55", 0),
    BIKE_CAD_PREVLAP_AVMAX(9, 7, "55 / 78", 0),
    BIKE_CAD_PREVLAP_MAX(9, 3, "78", 0),
    BIKE_CAD_WORKOUT_AV(9, 3, "55", 0),
    BIKE_CAD_WORKOUT_AVMAX(9, 7, "55 / 78", 0),
    BIKE_CAD_WORKOUT_MAX(9, 3, "78", 0),

    BIKE_POWER_CURRENT(5, 3, "143", 6),

    CALORIES(2, 4, "1254", 2),
    CALORIES_PER_HR(2, 4, "12", 2),

    DISTANCE_LAP(6, 5, "5.1", 1),
    DISTANCE_PREVLAP(6, 5, "4.4", 1),
    DISTANCE_WORKOUT(6, 5, "45.1", 1),

    ELEVATION(7, 5, "123", 7),

    GRADE(3, 2, "12", 7),

    TEMPERATURE(12, 3, "14", 7),

    CLIMB(13, 4, "32", 7),

    SMOOTHNESS(16, 4, "99", 7),
    GCT(16, 4, "324", 7),
    VERTOSC(16, 4, "12", 7),

    HR_CURRENT(2, 3, "125", 2),
    HR_LAP_AV(2, 3, "114", 2),
    HR_LAP_AVMAX(2, 7, "123 / 150", 2),
    HR_LAP_MAX(2, 3, "150", 2),
    HR_PREVLAP_AV(2, 3, "114", 2),
    HR_PREVLAP_AVMAX(2, 7, "123 / 150", 2),
    HR_PREVLAP_MAX(2, 3, "150", 2),
    HR_WORKOUT_AV(2, 3, "114", 2),
    HR_WORKOUT_AVMAX(2, 7, "123 / 150", 2),
    HR_WORKOUT_MAX(2, 3, "150", 2),

    LAP_NUMBER(4, 3, "67", 3),

    SPEED_CURRENT(11, 5, "35.8", 4),
    SPEED_LAP_AV(11, 5, "23.4", 4),
    SPEED_LAP_AVMAX(11, 5, "23.4 / 45.3", 4),
    SPEED_LAP_MAX(11, 5, "45.3", 4),
    SPEED_PREVLAP_AV(11, 5, "23.4", 4),
    SPEED_PREVLAP_AVMAX(11, 5, "23.4 / 45.3", 4),
    SPEED_PREVLAP_MAX(11, 5, "45.3", 4),
    SPEED_WORKOUT_AV(11, 5, "23.4", 4),
    SPEED_WORKOUT_AVMAX(11, 5, "23.4 / 45.3", 4),
    SPEED_WORKOUT_MAX(11, 5, "45.3", 4),

    TEMPLATE(10, 3, "00", 7),

    TIME_CURRENT_12H(1, 8, "11:34 PM", 5),
    TIME_CURRENT_12H_NOAMPM(1, 5, "11:34", 5),
    TIME_CURRENT_24H(1, 5, "23:34", 5),
    TIME_CURRENT_SYS(1, 5, "23:34", 5),
    TIME_CURRENT_HHMMSS(1, 8, "23:34:55", 5),
    TIME_LAP(1, 8, "11:43", 5),
    TIME_PREVLAP(1, 8, "12:54", 5),
    TIME_WORKOUT(1, 8, "1:23:51", 5),

    WORKOUT_STATE(14, 7, "PAUSED", 7),

    PLAIN_TEXT(16, 7, "TEXT", 7),

    ANCS_NOTIF_COUNT(15, 5, "123", 7),

    PREVLAP_NUMBER(4, 3, "66", 3),

    ;

    private static final Logger L = new Logger("DisplayDataType");

    /**
     * Suffix joined to the constant name to build each update key.
     */
    @NonNull
    public static final String VALUE_KEY = "value";

    private static final String TAG = "DisplayDataType";

    private final int defaultIcon;

    private final int maxLength;

    private final String sampleValue;

    private final int group;

    DisplayDataType(int icon, int length, String sampleValue, int group) {
        defaultIcon = icon;
        maxLength = length;
        this.sampleValue = sampleValue;
        this.group = group;
    }

    public int getDefaultIcon() {
        return defaultIcon;
    }

    @Nullable
    public String getDefaultIconString() {
        // The encoding is done by DisplayIcon.encode, whose result may be null.
        return DisplayIcon.encode(defaultIcon);
    }

    /**
     * @return DisplayType group
     */
    public int getGroup() {
        return group;
    }

    public int getMaxValueLength() {
        return maxLength;
    }

    @Nullable
    public String getSampleValue() {
        return sampleValue;
    }

    @NonNull
    public String getUpdateKey() {
        // Built from the constant's name, e.g. HR_CURRENT gives "HR_CURRENT.value", so renaming a
        // constant changes its key.
        return toString() + "." + VALUE_KEY;
    }

    @Nullable
    public static DisplayDataType fromString(@NonNull String typeStr) {
        try {
            // Name matching is exact and case-sensitive, so "hr_current" is not found; any
            // exception from the lookup is logged and null is returned.
            return Enum.valueOf(DisplayDataType.class, typeStr);
        } catch (Exception e) {
            L.e("fromString unrecognized type", typeStr);
        }
        return null;
    }

}
