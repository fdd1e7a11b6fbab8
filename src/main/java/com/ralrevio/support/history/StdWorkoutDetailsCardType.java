/*
 * Enumerates the workout-history detail card kinds and ties each one to an integer code and to its
 * layout, icon and title resources. The static initializer runs after the constants and the three
 * static fields are set up. It fills CODE_LOOKUP so fromCode can turn a code back into a constant,
 * and it fails class loading with an AssertionError if two constants share a code. A process-wide
 * BLACKLIST decides isSupported; it starts with LINE_GRAPH_ELEVATION and grows through blacklist.
 * createView and getLayoutId hold the same type-to-layout mapping, so a new type needs a case in
 * both, and in getIconId and getStringId, or it reaches their logging default.
 */
package com.ralrevio.support.history;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrevio.common.log.Logger;
import com.ralrevio.support.R;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public enum StdWorkoutDetailsCardType {

    /**
     * Each code currently equals the constant's ordinal, but all lookups go through CODE_LOOKUP,
     * so a new constant needs a code no other constant uses or the class fails to load.
     */
    MAP(0),
    SUMMARY(1),
    LINE_GRAPH_SPEED(2),
    SUMMARY_POWER(3),
    LINE_GRAPH_POWER(4),
    POWER_CURVE(5),
    BAR_GRAPH_TIZ_PWR(6),
    LINE_GRAPH_CLIMBING(7),
    LINE_GRAPH_HEARTRATE(8),
    BAR_GRAPH_TIZ_HR(9),
    LINE_GRAPH_CADENCE(10),
    SUMMARY_TIME(11),
    SEGMENTS(12),
    LINE_GRAPH_HEMOGLOBIN(13),
    LINE_GRAPH_ELEVATION(14),
    LINE_GRAPH_POWER_BIKE_LR_BALANCE(15),
    UPLOAD(16),
    LAP(17),
    LINE_GRAPH_TEMPERATURE(18),
    LINE_GRAPH_GEAR(19),
    BURN_BURST(20),
    LINE_GRAPH_VERTICAL_OSCILLATION(21),
    LINE_GRAPH_GROUND_CONTACT_TIME(22),
    LINE_GRAPH_RUNNING_SMOOTHNESS(23);

    /**
     * Built once from values() at class load; it is the array the static initializer walks to fill
     * CODE_LOOKUP.
     */
    @NonNull
    public final static StdWorkoutDetailsCardType[] VALUES = StdWorkoutDetailsCardType.values();

    /**
     * Types that isSupported reports as unsupported. It is static and private, and the shown code
     * only adds to it, so it never shrinks. EnumSet ignores duplicates, so blacklisting a type
     * twice has no further effect.
     */
    @NonNull
    private final static Set<StdWorkoutDetailsCardType> BLACKLIST = EnumSet.noneOf(StdWorkoutDetailsCardType.class);

    /**
     * Maps each code to its constant; it is filled once in the static block and read by fromCode.
     */
    @NonNull
    private static SparseArray<StdWorkoutDetailsCardType> CODE_LOOKUP = new SparseArray<>();

    static {
        for (StdWorkoutDetailsCardType cardType: VALUES) {
            // indexOfKey returns a negative value when the key is absent, so a non-negative result
            // means an earlier constant already claimed this code; if two constants were both
            // given 5, loading would abort on the second one.
            if (CODE_LOOKUP.indexOfKey(cardType.code) >= 0) {
                throw new AssertionError("Non unique code " + cardType.code);
            }
            CODE_LOOKUP.put(cardType.code, cardType);
        }

        // LINE_GRAPH_ELEVATION starts out unsupported, even though createView, getLayoutId,
        // getIconId and getStringId all still map it.
        BLACKLIST.add(LINE_GRAPH_ELEVATION);
    }

    private int code;

    StdWorkoutDetailsCardType(int code) {
        this.code = code;
    }

    /**
     * Inflates this type's layout with attachToRoot false, so parent only supplies layout
     * parameters and the caller adds the view itself. Returns null for LINE_GRAPH_CLIMBING and
     * POWER_CURVE, and for any constant with no case, after logging it.
     */
    @Nullable
    public View createView(@NonNull Context context, @Nullable ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);

        switch (this) {
            case MAP:
                return inflater.inflate(R.layout.std_workout_details_card_map, parent, false);

            case SUMMARY:
            case SUMMARY_POWER:
            case SUMMARY_TIME:
            case BURN_BURST:
                return inflater.inflate(R.layout.std_workout_details_card_summary, parent, false);

            case LINE_GRAPH_SPEED:
            case LINE_GRAPH_POWER:
            case LINE_GRAPH_CADENCE:
            case LINE_GRAPH_ELEVATION:
            case LINE_GRAPH_HEMOGLOBIN:
            case LINE_GRAPH_HEARTRATE:
            case LINE_GRAPH_POWER_BIKE_LR_BALANCE:
            case LINE_GRAPH_TEMPERATURE:
            case LINE_GRAPH_GEAR:
            case LINE_GRAPH_VERTICAL_OSCILLATION:
            case LINE_GRAPH_GROUND_CONTACT_TIME:
            case LINE_GRAPH_RUNNING_SMOOTHNESS:
                return inflater.inflate(R.layout.std_workout_details_card_line_graph, parent, false);

            case BAR_GRAPH_TIZ_PWR:
            case BAR_GRAPH_TIZ_HR:
                return inflater.inflate(R.layout.std_workout_details_card_bar_graph, parent, false);

            case SEGMENTS:
                return inflater.inflate(R.layout.std_workout_details_card_segments, parent, false);

            // These two have no card layout, so callers must handle the null; this matches the 0
            // that getLayoutId returns for them.
            case LINE_GRAPH_CLIMBING:
            case POWER_CURVE:
                return null;

            case UPLOAD:
                return inflater.inflate(R.layout.std_workout_details_card_upload, parent, false);

            case LAP:
                return inflater.inflate(R.layout.std_workout_details_card_lap, parent, false);

            // Reached only by a constant with no case above; Logger.assert_ reports it, and the
            // caller gets the same null as for the layout-less types.
            default:
                Logger.assert_(this);
                return null;
        }
    }

    /**
     * Integer form of this type; fromCode(getCode()) returns this constant.
     */
    public int getCode() {
        return code;
    }

    /**
     * Several types share a drawable: every power card uses ic_hist_power, and
     * LINE_GRAPH_ELEVATION shares ic_hist_climb with LINE_GRAPH_CLIMBING. A constant with no case
     * is logged and gets 0, which Android never uses as a resource id.
     */
    @DrawableRes
    public int getIconId() {
        switch (this) {
            case MAP:
                return R.drawable.ic_hist_map;

            case SUMMARY:
                return R.drawable.ic_assignment_white_48dp;

            case SUMMARY_POWER:
            case LINE_GRAPH_POWER:
            case LINE_GRAPH_POWER_BIKE_LR_BALANCE:
            case BAR_GRAPH_TIZ_PWR:
            case POWER_CURVE:
                return R.drawable.ic_hist_power;

            case SUMMARY_TIME:
                return R.drawable.ic_hist_time;

            case BURN_BURST:
                return R.drawable.ic_hist_heart;

            case LINE_GRAPH_SPEED:
                return R.drawable.ic_hist_speed;

            case LINE_GRAPH_CADENCE:
                return R.drawable.ic_hist_cadence;

            case LINE_GRAPH_ELEVATION:
                return R.drawable.ic_hist_climb;

            case LINE_GRAPH_HEMOGLOBIN:
                return R.drawable.ic_hist_moxy;

            case LINE_GRAPH_HEARTRATE:
            case BAR_GRAPH_TIZ_HR:
                return R.drawable.ic_hist_heart;

            case LINE_GRAPH_TEMPERATURE:
                return R.drawable.ic_hist_temperature;

            case LINE_GRAPH_GEAR:
                return R.drawable.ic_hist_gears;

            case LINE_GRAPH_VERTICAL_OSCILLATION:
            case LINE_GRAPH_GROUND_CONTACT_TIME:
            case LINE_GRAPH_RUNNING_SMOOTHNESS:
                return R.drawable.ic_history_stride;

            case SEGMENTS:
                return R.drawable.ic_hist_strava;

            case LINE_GRAPH_CLIMBING:
                return R.drawable.ic_hist_climb;

            case UPLOAD:
                return R.drawable.ic_cloud_upload_white_48dp;

            case LAP:
                return R.drawable.ic_hist_laps;

            default:
                Logger.assert_(name());
                return 0;
        }
    }

    /**
     * The layout that createView inflates, case for case, so the two switches must change
     * together; 0 means no layout (LINE_GRAPH_CLIMBING, POWER_CURVE or a constant with no case).
     */
    @LayoutRes
    public int getLayoutId() {
        switch (this) {
            case MAP:
                return R.layout.std_workout_details_card_map;

            case SUMMARY:
            case SUMMARY_POWER:
            case SUMMARY_TIME:
            case BURN_BURST:
                return R.layout.std_workout_details_card_summary;

            case LINE_GRAPH_SPEED:
            case LINE_GRAPH_POWER:
            case LINE_GRAPH_CADENCE:
            case LINE_GRAPH_ELEVATION:
            case LINE_GRAPH_HEMOGLOBIN:
            case LINE_GRAPH_HEARTRATE:
            case LINE_GRAPH_POWER_BIKE_LR_BALANCE:
            case LINE_GRAPH_TEMPERATURE:
            case LINE_GRAPH_GEAR:
            case LINE_GRAPH_VERTICAL_OSCILLATION:
            case LINE_GRAPH_GROUND_CONTACT_TIME:
            case LINE_GRAPH_RUNNING_SMOOTHNESS:
                return R.layout.std_workout_details_card_line_graph;

            case BAR_GRAPH_TIZ_PWR:
            case BAR_GRAPH_TIZ_HR:
                return R.layout.std_workout_details_card_bar_graph;

            case SEGMENTS:
                return R.layout.std_workout_details_card_segments;

            case LINE_GRAPH_CLIMBING:
            case POWER_CURVE:
                return 0;

            case UPLOAD:
                return R.layout.std_workout_details_card_upload;

            case LAP:
                return R.layout.std_workout_details_card_lap;

            default:
                Logger.assert_(this);
                return 0;
        }
    }

    /**
     * Every current type has a title here, including the two with no layout; a constant with no
     * case is logged and gets 0.
     */
    public int getStringId() {
        switch (this) {
            case MAP:
                return R.string.history_card_title_map;

            case SUMMARY:
                return R.string.history_card_title_summary;

            case SUMMARY_POWER:
                return R.string.history_card_title_power_metrics;

            case SUMMARY_TIME:
                return R.string.history_card_title_time;

            case BURN_BURST:
                return R.string.history_card_title_burn_burst;

            case LINE_GRAPH_SPEED:
                return R.string.history_card_title_speed_graph;

            case LINE_GRAPH_POWER:
                return R.string.history_card_title_power_chart;

            case LINE_GRAPH_CADENCE:
                return R.string.history_card_title_cadence;

            case LINE_GRAPH_ELEVATION:
                return R.string.history_card_title_elevation;

            case LINE_GRAPH_HEMOGLOBIN:
                return R.string.history_card_title_moxy;

            case LINE_GRAPH_HEARTRATE:
                return R.string.history_card_title_heartrate;

            case LINE_GRAPH_POWER_BIKE_LR_BALANCE:
                return R.string.history_card_title_power_bike_lr_balance;

            case LINE_GRAPH_TEMPERATURE:
                return R.string.TEMPERATURE;

            case LINE_GRAPH_GEAR:
                return R.string.history_card_title_gear;

            case LINE_GRAPH_VERTICAL_OSCILLATION:
                return R.string.history_card_title_vertical_oscillation;

            case LINE_GRAPH_GROUND_CONTACT_TIME:
                return R.string.history_card_title_ground_contact_time;

            case LINE_GRAPH_RUNNING_SMOOTHNESS:
                return R.string.history_card_title_running_smoothness;

            case BAR_GRAPH_TIZ_PWR:
                return R.string.history_card_title_power_zones;

            case BAR_GRAPH_TIZ_HR:
                return R.string.history_card_title_heartrate_zones;

            case SEGMENTS:
                return R.string.history_card_title_segments;

            case LINE_GRAPH_CLIMBING:
                return R.string.history_card_title_climbing;

            case POWER_CURVE:
                return R.string.history_card_title_power_curve;

            case UPLOAD:
                return R.string.UPLOAD;

            case LAP:
                return R.string.LAP_DATA;

            default:
                Logger.assert_(name());
                return 0;
        }
    }

    /**
     * False only for blacklisted types; since blacklist can be called at any time, a type's answer
     * can change from true to false while the process runs, but never back.
     */
    public boolean isSupported() {
        return !BLACKLIST.contains(this);
    }

    /**
     * Remove the specified card type(s) from the list of supported types
     */
    public static void blacklist(@NonNull StdWorkoutDetailsCardType... cardTypes) {
        // Each given type is added to the shared set and affects every later isSupported call;
        // passing no types changes nothing, and a null element makes EnumSet throw
        // NullPointerException.
        Collections.addAll(BLACKLIST, cardTypes);
    }

    @Nullable
    public static StdWorkoutDetailsCardType fromCode(int code) {
        // SparseArray.get returns null for an absent key, so fromCode(7) gives LINE_GRAPH_CLIMBING
        // and fromCode(24) gives null.
        return CODE_LOOKUP.get(code);
    }
}
