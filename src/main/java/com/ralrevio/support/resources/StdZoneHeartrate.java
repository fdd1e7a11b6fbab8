/*
 * Maps the five standard heart-rate zones to label and colour resource ids by zone index. It also
 * turns a tracker's five zone definitions into StdZone objects that carry those resources and
 * whole-number bounds. Indices 0 to 4 run in the same order in STRINGS, STRINGS_NEWUI and COLORS,
 * so one index picks a matching label and colour.
 */
package com.ralrevio.support.resources;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.ralrevio.common.avg.ZoneTracker;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.R;

public class StdZoneHeartrate extends StdZone {

    @NonNull
    public static final int[] STRINGS = {
            R.string.hr_zone_EASY,
            R.string.hr_zone_FAT_BURN,
            R.string.hr_zone_CARDIO,
            R.string.hr_zone_HARD,
            R.string.hr_zone_PEAK};

    @NonNull
    public static final int[] STRINGS_NEWUI = {
            R.string.Easy,
            R.string.Fat_burn,
            R.string.Cardio,
            R.string.Hard,
            R.string.Peak};

    @NonNull
    public static final int[] COLORS = {
            R.color.std_zone_gray,
            R.color.std_zone_ltblue,
            R.color.std_zone_green,
            R.color.std_zone_orange,
            R.color.std_zone_red};

    /**
     * Resolves the COLORS entry through ContextCompat to a colour int. The index must be 0 to 4,
     * because getColorId indexes the array directly.
     */
    public static int getColor(@NonNull Context context, int index) {
        return ContextCompat.getColor(context, getColorId(index));
    }

    public static int getColorId(int index) {
        return COLORS[index];
    }

    @NonNull
    public static String getString(@NonNull Context context, int index) {
        return context.getString(getStringId(index));
    }

    /**
     * An index outside 0 to 4 is logged as an assertion and falls back to STRINGS[0]. So index 7
     * yields the first label rather than an exception.
     */
    public static int getStringId(int index) {
        if (index >= 0 && index < STRINGS.length) {
            return STRINGS[index];

        } else {
            Logger.assert_("Invalid index" + index);
            return STRINGS[0];
        }

    }

    @NonNull
    public static StdZoneHeartrate[] fromZoneDefs(@NonNull ZoneTracker.ZoneDef[] zoneDefs) {
        // Exactly five definitions are required. Any other count, including zero, logs an
        // assertion and returns an empty array rather than a partial mapping.
        int zoneCount = zoneDefs.length;
        if (zoneCount != 5) {
            Logger.assert_("Invalid zoneCount " + zoneCount);
            return new StdZoneHeartrate[0];
        }

        StdZoneHeartrate[] def = new StdZoneHeartrate[zoneDefs.length];

        for (int index = 0; index < zoneDefs.length; index++) {
            // The cast truncates the floor and ceiling toward zero, so a floor of 120.9 becomes
            // 120.
            def[index] = new StdZoneHeartrate(COLORS[index], STRINGS[index], (int) zoneDefs[index].getFloor(), (int) zoneDefs[index].getCeil(), index);
        }

        return def;
    }

    /**
     * The first two arguments are resource ids, not resolved colours or strings, as fromZoneDefs
     * passes them.
     */
    private StdZoneHeartrate(int color, int string_id, int floor, int ceil, int zone_index) {
        super(color, string_id, floor, ceil, zone_index);
    }
}
