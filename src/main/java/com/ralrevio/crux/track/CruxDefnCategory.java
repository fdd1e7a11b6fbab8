/*
 * Maps each CruxDefnType onto one broad category through a single switch, and offers two helpers
 * built on it: a membership test for one type and a collector that turns a set of types into the
 * set of their categories. fromDefn is the only place the mapping lives, so a new CruxDefnType
 * must gain a case here or it reaches the default branch. Several related types share a category,
 * for example both calorie types sit under HEART. Types mapped to NONE still appear in results, so
 * callers must handle NONE themselves.
 */
package com.ralrevio.crux.track;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;

import java.util.EnumSet;
import java.util.Set;

/**
 * The constant list ends with an empty trailing entry before the semicolon, so a new constant can
 * be appended without touching the previous line.
 */
public enum CruxDefnCategory
{
    HEART, CADENCE, POWER, GEAR_SELECTION, MUSCLE_OXYGEN, PLANNED_WORKOUT, TYRE_PRESSURE, NONE, ;

    /**
     * True only when fromDefn puts the type in this category; for example
     * POWER.contains(POWER_BIKE_NP) and HEART.contains(CALORIES) are both true. An unmapped type
     * makes NONE.contains true and also triggers the assert in fromDefn.
     */
    public boolean contains(@NonNull CruxDefnType cruxDefn)
    {
        return fromDefn(cruxDefn) == this;
    }

    /**
     * Applies fromDefn to each type and gathers the results. Duplicates collapse, so {HEARTRATE,
     * CALORIES, DISTANCE} gives {HEART, NONE}; an empty input gives an empty set, and iteration
     * follows declaration order.
     */
    @NonNull
    public static Set<CruxDefnCategory> fromDefnArray(@NonNull Set<CruxDefnType> defns)
    {
        // EnumSet keeps one entry per category and orders by declaration, which the caller sees
        // when iterating.
        Set<CruxDefnCategory> rval = EnumSet.noneOf(CruxDefnCategory.class);

        for (CruxDefnType defn : defns)
        {
            // NONE is added like any other category, so the result contains NONE whenever any
            // input type maps to it.
            rval.add(fromDefn(defn));
        }

        return rval;
    }

    /**
     * Returns the DefnCategory of the defn provided.
     */
    @NonNull
    public static CruxDefnCategory fromDefn(@NonNull CruxDefnType defn)
    {
        // Switching on a null defn throws NullPointerException before any case is tried.
        switch (defn)
        {
        // HEART
        case HEARTRATE: return HEART;
        case HEARTRATE_AVG: return HEART;
        case HEARTRATE_LAP_AVG: return HEART;
        case HEARTRATE_LAST_LAP_AVG: return HEART;
        case HEARTRATE_LAP_MAX: return HEART;
        case HEARTRATE_MAX: return HEART;
        case HEARTRATE_PERC: return HEART;
        case HEARTRATE_ZONE: return HEART;
        case HEARTRATE_TIZ_VISUAL: return HEART;
        case CALORIES: return HEART; // bucketing CALORIES and CALORIE_RATE under HEART

        // CALORIES
        case CALORIE_RATE: return HEART;

        // CADENCE
        case CADENCE_AVG:
        case CADENCE_LAP_AVG:
        case CADENCE_LAST_LAP_AVG:
        case CADENCE_LAP_MAX:
        case CADENCE_MAX:
        // These labels fall through to this single return, so a label inserted anywhere above it
        // in this run also maps to CADENCE.
        case CADENCE: return CADENCE;

        // GEAR
        case GEAR_SELECTION_NUMBER: return GEAR_SELECTION;
        case GEAR_SELECTION_NUMBER_WITH_TOTAL: return GEAR_SELECTION;
        case GEAR_SELECTION_NUMBER_FRONT: return GEAR_SELECTION;
        case GEAR_SELECTION_NUMBER_FRONT_WITH_TOTAL: return GEAR_SELECTION;
        case GEAR_SELECTION_NUMBER_REAR: return GEAR_SELECTION;
        case GEAR_SELECTION_NUMBER_REAR_WITH_TOTAL: return GEAR_SELECTION;
        case GEAR_SELECTION_NUMBER_VISUAL: return GEAR_SELECTION;
        case GEAR_SELECTION_RATIO_NUMBER_OF_TEETH: return GEAR_SELECTION;

        // POWER
        case POWER_03S:
        case POWER_03S_MAX:
        case POWER_05S:
        case POWER_05S_MAX:
        case POWER_20S:
        case POWER_20S_MAX:
        case POWER_30S:
        case POWER_30S_MAX:
        case POWER_60S:
        case POWER_60S_MAX:
        case POWER_05M:
        case POWER_05M_MAX:
        case POWER_20M:
        case POWER_20M_MAX:
        case POWER_30M:
        case POWER_30M_MAX:
        case POWER_60M:
        case POWER_60M_MAX:
        case POWER_BIKE_LR_BALANCE_AVG:
        case POWER_BIKE_LR_BALANCE_LAP_AVG:
        case POWER_BIKE_LR_BALANCE_LAST_LAP_AVG:
        case POWER_BIKE_LR_BALANCE_03S:
        case POWER_BIKE_LR_BALANCE_05S:
        case POWER_BIKE_LR_BALANCE_20S:
        case POWER_BIKE_LR_BALANCE_30S:
        case POWER_BIKE_LR_BALANCE:
        case POWER_AVG:
        case POWER_BIKE_PEDAL_SMOOTHNESS:
        case POWER_BIKE_PEDAL_SMOOTHNESS_AVG:
        case POWER_BIKE_PEDAL_SMOOTHNESS_LAP_AVG:
        case POWER_BIKE_PEDAL_SMOOTHNESS_LAST_LAP_AVG:
        case POWER_BIKE_TORQUE_EFFECTIVENESS:
        case POWER_BIKE_TORQUE_EFFECTIVENESS_AVG:
        case POWER_BIKE_TORQUE_EFFECTIVENESS_LAP_AVG:
        case POWER_BIKE_TORQUE_EFFECTIVENESS_LAST_LAP_AVG:
        case POWER_CMP_AVG:
        case POWER_CMP_LAP_AVG:
        case POWER_BIKE_IF:
        case POWER_KICKR:
        case POWER_LAST_LAP_AVG:
        case POWER_LAP_AVG:
        case POWER_LAP_MAX:
        case POWER_MAX:
        case POWER_BIKE_NP:
        case POWER_BIKE_NP_LAP:
        case POWER_BIKE_NP_LAST_LAP:
        case POWER_TO_WEIGHT:
        case POWER_TO_WEIGHT_AVG:
        case POWER_TO_WEIGHT_LAP_AVG:
        case POWER_TO_WEIGHT_LAST_LAP_AVG:
        case POWER_BIKE_TSS:
        case POWER_BIKE_VI:
        case TORQUE_BIKE:
        case TORQUE_BIKE_AVG:
        case TORQUE_BIKE_LAP_AVG:
        case TORQUE_BIKE_LAST_LAP_AVG:
        case TORQUE_BIKE_03S:
        case TORQUE_BIKE_05S:
        case TORQUE_BIKE_20S:
        case TORQUE_BIKE_30S:
        case MECHANICAL_WORK_BIKE:
        case POWER_ZONE:
        case POWER_TIZ_VISUAL:
        case POWER_BIKE_PERCENT_FTP:
        case POWER_BIKE_03S_PERCENT_FTP:
        case POWER_BIKE_05S_PERCENT_FTP:
        case POWER_BIKE_20S_PERCENT_FTP:
        case POWER_BIKE_30S_PERCENT_FTP:
        case POWER_BIKE_PERCENT_FTP_AVG:
        case POWER_BIKE_PERCENT_FTP_LAP:
        case POWER_BIKE_PERCENT_FTP_LAST_LAP:
        case PIONEER_PM_EFFICIENCY:
        case PIONEER_PM_EFFICIENCY_AVG:
        // The whole run of labels above falls through to this return; a label added inside the run
        // becomes POWER without writing its own return.
        case PIONEER_PM_EFFICIENCY_LAP_AVG: return POWER;

        // MUSCLE OXYGEN
        case MUSCLE_OXYGEN_TOTAL_CONCENTRATION: return MUSCLE_OXYGEN;
        case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_MIN: return MUSCLE_OXYGEN;
        case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_AVG: return MUSCLE_OXYGEN;
        case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_MAX: return MUSCLE_OXYGEN;
        case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_MIN: return MUSCLE_OXYGEN;
        case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_AVG: return MUSCLE_OXYGEN;
        case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_MAX: return MUSCLE_OXYGEN;
        case MUSCLE_OXYGEN_SATURATED_PERCENT: return MUSCLE_OXYGEN;
        case MUSCLE_OXYGEN_SATURATED_PERCENT_MIN: return MUSCLE_OXYGEN;
        case MUSCLE_OXYGEN_SATURATED_PERCENT_AVG: return MUSCLE_OXYGEN;
        case MUSCLE_OXYGEN_SATURATED_PERCENT_MAX: return MUSCLE_OXYGEN;
        case MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_MIN: return MUSCLE_OXYGEN;
        case MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_AVG: return MUSCLE_OXYGEN;
        case MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_MAX: return MUSCLE_OXYGEN;

        // TYRE_PRESSURE
        case TYRE_PRESSURE: return TYRE_PRESSURE;

        // PLANNED_WORKOUT
        case PLAN_INTERVAL_REMAINING: return PLANNED_WORKOUT;
        case PLAN_INTERVAL_COUNT: return PLANNED_WORKOUT;
        case PLAN_WORKOUT_REMAINING: return PLANNED_WORKOUT;
        case PLAN_TARGET_CADENCE: return PLANNED_WORKOUT;
        case PLAN_TARGET_HEARTRATE: return PLANNED_WORKOUT;
        case PLAN_TARGET_POWER: return PLANNED_WORKOUT;

        // NONE ( will map to be as if not there )
        case ASCENT: return NONE;
        // Each NONE case returns NONE directly, the same value the default path returns, except
        // that listed types skip the assert.
        case ASCENT_LAP: return NONE;
        case ASCENT_LAST_LAP: return NONE;
        case BATTERY_LOCAL: return NONE;
        case BATTERY_REMOTE: return NONE;
        case DESCENT: return NONE;
        case DESCENT_LAP: return NONE;
        case DESCENT_LAST_LAP: return NONE;
        case DISTANCE: return NONE;
        case DISTANCE_LAP: return NONE;
        case DISTANCE_LAST_LAP: return NONE;
        case DURATION_ACTIVE: return NONE;
        case DURATION_ACTIVE_BEST: return NONE;
        case DURATION_ACTIVE_LAP: return NONE;
        case DURATION_ACTIVE_LAST: return NONE;
        case SEGMENT_DURATION_ACTIVE: return NONE;
        case SEGMENT_AHEAD_BEHIND_TIME: return NONE;
        case SEGMENT_DURATION_TARGET: return NONE;
        case SEGMENT_DISTANCE_REMAINING: return NONE;
        case SEGMENT_DURATION_ESTIMATED: return NONE;
        case DURATION_TOTAL: return NONE;
        case DURATION_PAUSED: return NONE;
        case ELEVATION: return NONE;
        case ELEVATION_MAX: return NONE;
        case ELEVATION_MIN: return NONE;
        case GRADE: return NONE;
        case GRADE_AVG: return NONE;
        case GRADE_LAP_AVG: return NONE;
        case GRADE_LAST_LAP_AVG: return NONE;
        case HEADING_GPS: return NONE;
        case HOR_ACC_GPS: return NONE;
        case KICKR_ERG: return NONE;
        case KICKR_LVL: return NONE;
        case KICKR_RES: return NONE;
        case LAP_NUMBER: return NONE;
        case SPEED: return NONE;
        case SPEED_AVG: return NONE;
        case SPEED_BEST_AVG: return NONE;
        case SPEED_CMP_AVG: return NONE;
        case SPEED_CMP_LAP_AVG: return NONE;
        case ROUTE_DISTANCE_NEXT_COURSE_POINT: return NONE;
        case ROUTE_DISTANCE_REMAINING: return NONE;
        case ROUTE_TARGET_POWER: return NONE;
        case ROUTE_TARGET_SPEED: return NONE;
        case SPEED_LAP_AVG: return NONE;
        case SPEED_LAP_MAX: return NONE;
        case SPEED_LAST_LAP_AVG: return NONE;
        case SPEED_MAX: return NONE;
        case GAP: return NONE;
        case GAP_AVG: return NONE;
        case GAP_LAP_AVG: return NONE;
        case GAP_LAST_LAP_AVG: return NONE;
        case START_TIME: return NONE;
        case TEMPERATURE_AVG: return NONE;
        case TEMPERATURE_MAX: return NONE;
        case TEMPERATURE_MIN: return NONE;
        case TEMPERATURE: return NONE;
        case TIME: return NONE;
        case TIZ_HR1: return NONE;
        case TIZ_HR2: return NONE;
        case TIZ_HR3: return NONE;
        case TIZ_HR4: return NONE;
        case TIZ_HR5: return NONE;
        case TIZ_PWR1: return NONE;
        case TIZ_PWR2: return NONE;
        case TIZ_PWR3: return NONE;
        case TIZ_PWR4: return NONE;
        case TIZ_PWR5: return NONE;
        case TIZ_PWR6: return NONE;
        case TIZ_PWR7: return NONE;
        case TIZ_PWR8: return NONE;
        case VERT_SPEED: return NONE;
        case RELATIVE_EFFORT: return NONE;
        case LAT: return NONE;
        case LON: return NONE;
        case WORKOUT_TYPE: return NONE;

        // unmapped defn types are reported and treated as NONE
        default:
            // Breaks out instead of returning so that the assert and the NONE return below run for
            // every type without a case.
            break;
        }

        // Only types that reach the default branch get here, and the type's name is passed so the
        // unmapped constant can be identified.
        Logger.assert_(defn.name());
        // Unmapped types still get a non-null category, which keeps fromDefnArray and contains
        // working for them.
        return NONE;
    }
}
