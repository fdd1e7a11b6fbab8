/*
 * Maps power zones to label and colour resource ids, where the label table depends on how many
 * zones there are. Counts of 6, 7 and 8 each have their own label list, while one list of eight
 * colours serves all three by index. fromZoneDefs and getStringId both go through getStringIds to
 * pick the table. So a zone count outside 6 to 8 gives an empty table on both paths.
 */
package com.ralrevio.support.resources;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.ralrevio.common.avg.ZoneTracker;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.R;

public class StdZonePower extends StdZone {

    @NonNull
    public static final int[] STRINGS_6 = {
            R.string.power_zones_active_recovery,
            R.string.power_zones_aerobic_threshold,
            R.string.power_zones_tempo,
            R.string.power_zones_lactate_threshold,
            R.string.power_zones_aerobic_capacity,
            R.string.power_zones_anaerobic_capacity};

    @NonNull
    public static final int[] STRINGS_6_NEWUI = {
            R.string.Active_recovery,
            R.string.Aerobic_threshold,
            R.string.Tempo,
            R.string.Lactate_threshold,
            R.string.Aerobic_capacity,
            R.string.Anaerobic_capacity};

    @NonNull
    public static final int[] STRINGS_8 = {
            R.string.power_zones_endurance_ride,
            R.string.power_zones_active_recovery,
            R.string.power_zones_tempo,
            R.string.power_zones_steady_state,
            R.string.power_zones_threshold_intervals,
            R.string.power_zones_maximal_efforts,
            R.string.power_zones_micro,
            R.string.power_zones_supra_threshold};

    @NonNull
    public static final int[] STRINGS_8_NEWUI = {
            R.string.Endurance_ride,
            R.string.Active_recovery,
            R.string.Tempo,
            R.string.Steady_state,
            R.string.Threshold_intervals,
            R.string.Maximal_efforts,
            R.string.Micro,
            R.string.Supra_Threshold};

    @NonNull
    public static final int[] STRINGS_7 = {
            R.string.power_zones_recovery_miles,
            R.string.power_zones_foundation_miles,
            R.string.power_zones_endurance_miles,
            R.string.power_zones_tempo,
            R.string.power_zones_steady_state,
            R.string.power_zones_climbing_repeats,
            R.string.power_zones_power_intervals};

     @NonNull
    public static final int[] STRINGS_7_NEWUI = {
            R.string.Recovery_miles,
            R.string.Foundation_miles,
            R.string.Endurance_miles,
            R.string.Tempo,
            R.string.Steady_state,
            R.string.Climbing_repeats,
            R.string.Power_intervals};



    /**
     * Eight entries, enough for the largest label table. The zone at index i takes COLORS[i]
     * whichever table is used, so in a 6-zone set the last two colours go unused.
     */
    @NonNull
    private static final int[] COLORS = {
            R.color.std_zone_gray,
            R.color.std_zone_dkblue,
            R.color.std_zone_ltblue,
            R.color.std_zone_green,
            R.color.std_zone_yellow,
            R.color.std_zone_orange,
            R.color.std_zone_red,
            R.color.std_zone_pink};

    public static int getColor(@NonNull Context context, int index) {
        return ContextCompat.getColor(context, getColorId(index));
    }

    /**
     * No bounds check here: callers must keep index within 0 to 7.
     */
    private static int getColorId(int index) {
        return COLORS[index];
    }

    @NonNull
    public static StdZonePower[] fromZoneDefs(@NonNull ZoneTracker.ZoneDef[] zoneDefs) {
        // The number of zone definitions picks the label table, so zoneDefs is expected to hold 6,
        // 7 or 8 entries. Any other count has no table and yields an empty array, as
        // StdZoneHeartrate does.
        int[] stringIds = getStringIds(zoneDefs.length);

        // The result is sized by the label table, not by zoneDefs, so the loop reads exactly as
        // many definitions as the table has labels. Both sizes equal zoneDefs.length whenever a
        // table is found.
        StdZonePower[] def = new StdZonePower[stringIds.length];

        for (int index = 0; index < def.length; index++) {
            // The cast truncates floor and ceiling toward zero, so a ceiling of 250.7 becomes 250.
            // The loop position is stored as the zone index.
            def[index] = new StdZonePower(COLORS[index], stringIds[index], (int) zoneDefs[index].getFloor(), (int) zoneDefs[index].getCeil(), index);
        }

        return def;
    }

    @NonNull
    public static String getString(@NonNull Context context, int index, int zoneCount) {
        return context.getString(getStringId(index, zoneCount));
    }

    /**
     * Looks up the table for zoneCount, then the label at index. An index outside the table is
     * logged and replaced by the table's first entry, so getStringId(9, 7) returns STRINGS_7[0].
     */
    public static int getStringId(int index, int zoneCount) {
        int[] stringIds = getStringIds(zoneCount);

        if (index >= 0 && index < stringIds.length) {
            return stringIds[index];

        } else {
            Logger.assert_("Invalid index" + index);
            return stringIds[0];
        }
    }


    /**
     * A count other than 6, 7 or 8 logs an assertion and returns a new zero-length array, not
     * null, so callers can still take its length.
     */
    @NonNull
    public static int[] getStringIds(int zoneCount) {
        switch (zoneCount) {
            case 6:
                return STRINGS_6;
            case 7:
                return STRINGS_7;
            case 8:
                return STRINGS_8;
            default:
                Logger.assert_("Invalid power zone count " + zoneCount);
                return new int[0];
        }
    }

    /**
     * Unlike the heart-rate class, this constructor is public, so zones can be built outside
     * fromZoneDefs. The first argument is a colour resource id, not a resolved colour.
     */
    public StdZonePower(int color, int string_id, int floor, int ceil, int zone_index) {
        super(color, string_id, floor, ceil, zone_index);
    }
}
