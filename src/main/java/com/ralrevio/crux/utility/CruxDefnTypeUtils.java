/*
 * Maps each CruxDefnType value to an Android string resource id that labels it, in three ways: a
 * long descriptive name, a short label that can depend on the user's unit settings, and a
 * workout-details label. All three methods are static and stateless, and getWorkoutDetailsNameId
 * builds on getShortNameId by overriding only the peak power types and handing every other type to
 * it with the same flags. The first two methods share one pattern: a switch with one returning
 * case per handled type, and a default branch that reports the unhandled type through
 * Logger.assert_ before returning a fixed resource id so the caller still gets a valid id. Adding
 * a constant to CruxDefnType therefore means adding a case to both switches, because the compiler
 * does not flag an enum switch that misses constants.
 */
package com.ralrevio.crux.utility;

import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.track.CruxDefnType;
import com.ralrevio.support.R;

/**
 * Holds only static lookup methods and no fields, so there is nothing to set up or reset and the
 * methods can be called from any thread in any order. The returned ints are resource ids, not
 * text; callers resolve them through a Context or Resources object, so the displayed wording comes
 * from the string resources and can differ by locale.
 */
public class CruxDefnTypeUtils {

    public static @StringRes int getLongNameId(@NonNull CruxDefnType type) {
        // Each case below returns straight away, so there is no fall-through between cases and
        // their order has no effect on the result; new cases can go anywhere in the switch. A type
        // listed twice would not compile, because Java rejects duplicate case labels.
        switch (type) {
        // Location and heading types map to fixed navigation names. Unlike the short labels
        // further down, none of these long names change with the unit system, so a long name
        // carries no unit and must not be used where the unit has to be shown.
        case LAT:
            return R.string.bdefn_name_nav_lat;
        case LON:
            return R.string.bdefn_name_nav_lon;
        case HOR_ACC_GPS:
            return R.string.bdefn_name_nav_gps_accuracy;
        case HEADING_GPS:
            return R.string.bdefn_name_nav_gps_heading;
        case TEMPERATURE:
            return R.string.bdefn_name_weather_temp;
        case TEMPERATURE_MAX:
            return R.string.bdefn_name_weather_temp_max;
        case TEMPERATURE_MIN:
            return R.string.bdefn_name_weather_temp_min;
        case TEMPERATURE_AVG:
            return R.string.bdefn_name_weather_temp_avg;
        case SPEED:
            return R.string.bdefn_name_speed;
        case SPEED_CMP_LAP_AVG:
            return R.string.bdefn_name_spd_cmp_lap_avg;
        case SPEED_CMP_AVG:
            return R.string.bdefn_name_spd_cmp_avg;
        case SPEED_LAP_AVG:
            return R.string.bdefn_name_spd_lap_avg;
        case SPEED_AVG:
            return R.string.bdefn_name_spd_avg;
        case SPEED_LAST_LAP_AVG:
            return R.string.bdefn_name_spd_last_avg;
        case SPEED_BEST_AVG:
            return R.string.bdefn_name_spd_best_avg;
        case SPEED_MAX:
            return R.string.bdefn_name_spd_max;
        case SPEED_LAP_MAX:
            return R.string.bdefn_name_spd_lap_max;
        case HEARTRATE:
            return R.string.bdefn_name_hr;
        case HEARTRATE_AVG:
            return R.string.bdefn_name_hr_avg;
        case HEARTRATE_LAP_AVG:
            return R.string.bdefn_name_hr_lap_avg;
        case HEARTRATE_LAST_LAP_AVG:
            return R.string.bdefn_name_hr_last_lap_avg;
        case HEARTRATE_MAX:
            return R.string.bdefn_name_hr_max;
        case HEARTRATE_LAP_MAX:
            return R.string.bdefn_name_hr_lap_max;
        case CADENCE:
            return R.string.bdefn_name_cadence;
        case CADENCE_AVG:
            return R.string.bdefn_name_cadence_avg;
        case CADENCE_LAP_AVG:
            return R.string.bdefn_name_cadence_lap_avg;
        case CADENCE_LAST_LAP_AVG:
            return R.string.bdefn_name_cadence_last_lap_avg;
        case CADENCE_MAX:
            return R.string.bdefn_name_cadence_max;
        case CADENCE_LAP_MAX:
            return R.string.bdefn_name_cadence_lap_max;
        // The zone, visual and numbered TIZ cases each return their own resource, so HR zones 1 to
        // 5 and power zones 1 to 8 get separate names. A new numbered zone constant needs its own
        // case both here and in getShortNameId, or it falls into the default branch.
        case HEARTRATE_ZONE:
            return R.string.bdefn_name_hr_zone;
        case POWER_ZONE:
            return R.string.bdefn_name_pwr_zone;
        case HEARTRATE_TIZ_VISUAL:
            return R.string.bdefn_name_hr_tiz_visual;
        case POWER_TIZ_VISUAL:
            return R.string.bdefn_name_pwr_tiz_visual;
        case HEARTRATE_PERC:
            return R.string.bdefn_name_hr_percent_max;
        case TIZ_HR1:
            return R.string.bdefn_name_hr_tiz_1;
        case TIZ_HR2:
            return R.string.bdefn_name_hr_tiz_2;
        case TIZ_HR3:
            return R.string.bdefn_name_hr_tiz_3;
        case TIZ_HR4:
            return R.string.bdefn_name_hr_tiz_4;
        case TIZ_HR5:
            return R.string.bdefn_name_hr_tiz_5;
        case TIZ_PWR1:
            return R.string.bdefn_name_pwr_tiz_1;
        case TIZ_PWR2:
            return R.string.bdefn_name_pwr_tiz_2;
        case TIZ_PWR3:
            return R.string.bdefn_name_pwr_tiz_3;
        case TIZ_PWR4:
            return R.string.bdefn_name_pwr_tiz_4;
        case TIZ_PWR5:
            return R.string.bdefn_name_pwr_tiz_5;
        case TIZ_PWR6:
            return R.string.bdefn_name_pwr_tiz_6;
        case TIZ_PWR7:
            return R.string.bdefn_name_pwr_tiz_7;
        case TIZ_PWR8:
            return R.string.bdefn_name_pwr_tiz_8;
        case DISTANCE:
            return R.string.bdefn_name_dist;
        case DISTANCE_LAP:
            return R.string.bdefn_name_dist_lap;
        case DISTANCE_LAST_LAP:
            return R.string.bdefn_name_dist_last_lap;
        case TIME:
            return R.string.bdefn_name_time_of_day;
        case DURATION_TOTAL:
            return R.string.bdefn_name_time_total;
        case DURATION_ACTIVE:
            return R.string.bdefn_name_time_active;
        case DURATION_PAUSED:
            return R.string.bdefn_name_time_paused;
        case DURATION_ACTIVE_LAP:
            return R.string.bdefn_name_time_lap_active;
        case DURATION_ACTIVE_LAST:
            return R.string.bdefn_name_time_lap_active_last;
        case DURATION_ACTIVE_BEST:
            return R.string.bdefn_name_time_lap_active_best;
        case ASCENT:
            return R.string.bdefn_name_climb_total_ascent;
        case DESCENT:
            return R.string.bdefn_name_climb_total_descent;
        case ASCENT_LAP:
            return R.string.bdefn_name_climb_lap_total_ascent;
        case DESCENT_LAP:
            return R.string.bdefn_name_climb_lap_total_descent;
        case ASCENT_LAST_LAP:
            return R.string.bdefn_name_climb_last_lap_total_ascent;
        case DESCENT_LAST_LAP:
            return R.string.bdefn_name_climb_last_lap_total_descent;
        case GRADE:
            return R.string.bdefn_name_climb_grade;
        case GRADE_AVG:
            return R.string.bdefn_name_climb_grade_avg;
        case GRADE_LAP_AVG:
            return R.string.bdefn_name_climb_grade_lap_avg;
        case GRADE_LAST_LAP_AVG:
            return R.string.bdefn_name_climb_grade_last_lap_avg;
        case ELEVATION:
            return R.string.bdefn_name_climb_elevation;
        case ELEVATION_MAX:
            return R.string.bdefn_name_climb_elevation_max;
        case ELEVATION_MIN:
            return R.string.bdefn_name_climb_elevation_min;
        case VERT_SPEED:
            return R.string.bdefn_name_climb_vertical_spd;
        case CALORIES:
            return R.string.bdefn_name_calories;
        case POWER_KICKR:
            return R.string.bdefn_name_pwr_kickr;
        case POWER_CMP_LAP_AVG:
            return R.string.bdefn_name_pwr_vs_lap_avg;
        case POWER_CMP_AVG:
            return R.string.bdefn_name_pwr_vs_avg;
        case POWER_TO_WEIGHT:
            return R.string.bdefn_name_pwr_to_weight;
        case POWER_TO_WEIGHT_AVG:
            return R.string.bdefn_name_pwr_to_weight_avg;
        case POWER_TO_WEIGHT_LAP_AVG:
            return R.string.bdefn_name_pwr_to_weight_lap_avg;
        case POWER_TO_WEIGHT_LAST_LAP_AVG:
            return R.string.bdefn_name_pwr_to_weight_last_lap_avg;
        case POWER_AVG:
            return R.string.bdefn_name_pwr_avg;
        case POWER_LAP_AVG:
            return R.string.bdefn_name_pwr_lap_avg;
        case POWER_LAST_LAP_AVG:
            return R.string.bdefn_name_pwr_last_lap_avg;
        case POWER_MAX:
            return R.string.bdefn_name_pwr_max;
        case POWER_LAP_MAX:
            return R.string.bdefn_name_pwr_lap_max;
        case POWER_BIKE_TSS:
            return R.string.bdefn_name_pwr_tss;
        case POWER_BIKE_VI:
            return R.string.bdefn_name_pwr_vi;
        case POWER_BIKE_NP:
            return R.string.bdefn_name_pwr_np;
        case POWER_BIKE_NP_LAP:
            return R.string.bdefn_name_pwr_np_lap;
        case POWER_BIKE_NP_LAST_LAP:
            return R.string.bdefn_name_pwr_np_last_lap;
        case POWER_BIKE_IF:
            return R.string.bdefn_name_pwr_if;
        case POWER_BIKE_LR_BALANCE:
            return R.string.bdefn_name_pwr_lr_balance;
        case POWER_BIKE_LR_BALANCE_AVG:
            return R.string.bdefn_name_pwr_lrbal_avg;
        case POWER_BIKE_LR_BALANCE_LAP_AVG:
            return R.string.bdefn_name_pwr_lrbal_lap_avg;
        case POWER_BIKE_LR_BALANCE_LAST_LAP_AVG:
            return R.string.bdefn_name_pwr_lrbal_last_lap_avg;
        case POWER_BIKE_PEDAL_SMOOTHNESS:
            return R.string.bdefn_name_pwr_smoothness;
        case POWER_BIKE_PEDAL_SMOOTHNESS_AVG:
            return R.string.bdefn_name_pwr_smoothness_avg;
        case POWER_BIKE_PEDAL_SMOOTHNESS_LAP_AVG:
            return R.string.bdefn_name_pwr_smoothness_lap;
        case POWER_BIKE_PEDAL_SMOOTHNESS_LAST_LAP_AVG:
            return R.string.bdefn_name_pwr_smoothness_last_lap;
        case POWER_BIKE_TORQUE_EFFECTIVENESS:
            return R.string.bdefn_name_torque_effectiveness;
        case POWER_BIKE_TORQUE_EFFECTIVENESS_AVG:
            return R.string.bdefn_name_torque_effectiveness_avg;
        case POWER_BIKE_TORQUE_EFFECTIVENESS_LAP_AVG:
            return R.string.bdefn_name_torque_effectiveness_lap;
        case POWER_BIKE_TORQUE_EFFECTIVENESS_LAST_LAP_AVG:
            return R.string.bdefn_name_torque_effectiveness_last_lap;
        case POWER_BIKE_LR_BALANCE_03S:
            return R.string.bdefn_name_pwr_lrbal_03s_avg;
        case POWER_BIKE_LR_BALANCE_05S:
            return R.string.bdefn_name_pwr_lrbal_05s_avg;
        case POWER_BIKE_LR_BALANCE_20S:
            return R.string.bdefn_name_pwr_lrbal_20s_avg;
        case POWER_BIKE_LR_BALANCE_30S:
            return R.string.bdefn_name_pwr_lrbal_30s_avg;
        // The braces around these returns only open an empty local scope; they change nothing at
        // runtime, and braced and unbraced cases behave the same. The windowed torque and balance
        // long names use 03s, 05s, 20s and 30s in their resource names, while the matching short
        // labels below use ma3, ma5, ma20 and ma30, so a search by one suffix will not find the
        // other set.
        case TORQUE_BIKE_03S: {
            return R.string.bdefn_name_torque_bike_03s_avg;
        }
        case TORQUE_BIKE_05S: {
            return R.string.bdefn_name_torque_bike_05s_avg;
        }
        case TORQUE_BIKE_20S: {
            return R.string.bdefn_name_torque_bike_20s_avg;
        }
        case TORQUE_BIKE_30S: {
            return R.string.bdefn_name_torque_bike_30s_avg;
        }
        case POWER_03S:
            return R.string.bdefn_name_pwr_03s_avg;
        case POWER_05S:
            return R.string.bdefn_name_pwr_05s_avg;
        case POWER_20S:
            return R.string.bdefn_name_pwr_20s_avg;
        case POWER_30S:
            return R.string.bdefn_name_pwr_30s_avg;
        case POWER_60S:
            return R.string.bdefn_name_pwr_60s_avg;
        case POWER_05M:
            return R.string.bdefn_name_pwr_05m_avg;
        case POWER_20M:
            return R.string.bdefn_name_pwr_20m_avg;
        case POWER_30M:
            return R.string.bdefn_name_pwr_30m_avg;
        case POWER_60M:
            return R.string.bdefn_name_pwr_60m_avg;
        case POWER_03S_MAX:
            return R.string.bdefn_name_pwr_03s_max;
        case POWER_05S_MAX:
            return R.string.bdefn_name_pwr_05s_max;
        case POWER_20S_MAX:
            return R.string.bdefn_name_pwr_20s_max;
        case POWER_30S_MAX:
            return R.string.bdefn_name_pwr_30s_max;
        case POWER_60S_MAX:
            return R.string.bdefn_name_pwr_60s_max;
        case POWER_05M_MAX:
            return R.string.bdefn_name_pwr_05m_max;
        case POWER_20M_MAX:
            return R.string.bdefn_name_pwr_20m_max;
        case POWER_30M_MAX:
            return R.string.bdefn_name_pwr_30m_max;
        case POWER_60M_MAX:
            return R.string.bdefn_name_pwr_60m_max;
        case POWER_BIKE_PERCENT_FTP:
            return R.string.bdefn_name_pwr_percent_ftp;
        case POWER_BIKE_PERCENT_FTP_AVG:
            return R.string.bdefn_name_pwr_percent_ftp_avg;
        case POWER_BIKE_PERCENT_FTP_LAP:
            return R.string.bdefn_name_pwr_percent_ftp_lap;
        case POWER_BIKE_PERCENT_FTP_LAST_LAP:
            return R.string.bdefn_name_pwr_percent_ftp_last_lap;
        case POWER_BIKE_03S_PERCENT_FTP:
            return R.string.bdefn_name_pwr_03s_percent_ftp;
        case POWER_BIKE_05S_PERCENT_FTP:
            return R.string.bdefn_name_pwr_05s_percent_ftp;
        case POWER_BIKE_20S_PERCENT_FTP:
            return R.string.bdefn_name_pwr_20s_percent_ftp;
        case POWER_BIKE_30S_PERCENT_FTP:
            return R.string.bdefn_name_pwr_30s_percent_ftp;
        // Each of these types has its own long name. In the short-label switch, ROUTE_TARGET_POWER
        // shares the label resource of KICKR_ERG, so only the long name tells those two apart on
        // screen.
        case MECHANICAL_WORK_BIKE:
            return R.string.bdefn_name_kjoules;
        case CALORIE_RATE:
            return R.string.bdefn_name_pwr_cal_per_hr;
        case KICKR_ERG:
            return R.string.bdefn_name_kickr_target_pwr;
        case KICKR_LVL:
            return R.string.bdefn_name_kickr_level;
        case KICKR_RES:
            return R.string.bdefn_name_kickr_resistance;
        case ROUTE_DISTANCE_REMAINING:
            return R.string.bdefn_name_nav_dist_remaining;
        case ROUTE_DISTANCE_NEXT_COURSE_POINT:
            return R.string.bdefn_name_nav_dist_next_turn;
        case ROUTE_TARGET_POWER:
            return R.string.bdefn_name_target_pwr;
        case ROUTE_TARGET_SPEED:
            return R.string.bdefn_name_target_spd;
        case BATTERY_LOCAL:
            return R.string.bdefn_name_system_battery;
        case BATTERY_REMOTE:
            return R.string.bdefn_name_system_battery_phone;
        case TORQUE_BIKE: {
            return R.string.bdefn_name_torque_bike;
        }
        case TORQUE_BIKE_AVG: {
            return R.string.bdefn_name_torque_bike_avg;
        }
        case TORQUE_BIKE_LAP_AVG: {
            return R.string.bdefn_name_torque_bike_avg_lap;
        }
        case TORQUE_BIKE_LAST_LAP_AVG: {
            return R.string.bdefn_name_torque_bike_avg_last_lap;
        }

        // The muscle oxygen resources here and in getShortNameId start with bdef_ rather than
        // bdefn_, so renaming or listing resources by the bdefn_ prefix alone would miss these
        // fourteen ids. Seven total-concentration and seven saturated-percent variants each cover
        // the plain, average, lap average, minimum, lap minimum, maximum and lap maximum forms.
        case MUSCLE_OXYGEN_TOTAL_CONCENTRATION: {
            return R.string.bdef_name_muscle_oxygen_total_concentration;
        }
        case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_AVG: {
            return R.string.bdef_name_muscle_oxygen_total_concentration_avg;
        }
        case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_AVG: {
            return R.string.bdef_name_muscle_oxygen_total_concentration_lap_avg;
        }
        case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_MIN: {
            return R.string.bdef_name_muscle_oxygen_total_concentration_min;
        }
        case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_MIN: {
            return R.string.bdef_name_muscle_oxygen_total_concentration_lap_min;
        }
        case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_MAX: {
            return R.string.bdef_name_muscle_oxygen_total_concentration_max;
        }
        case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_MAX: {
            return R.string.bdef_name_muscle_oxygen_total_concentration_lap_max;
        }

        case MUSCLE_OXYGEN_SATURATED_PERCENT: {
            return R.string.bdef_name_muscle_oxygen_saturated_percent;
        }
        case MUSCLE_OXYGEN_SATURATED_PERCENT_AVG: {
            return R.string.bdef_name_muscle_oxygen_saturated_percent_avg;
        }
        case MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_AVG: {
            return R.string.bdef_name_muscle_oxygen_saturated_percent_lap_avg;
        }
        case MUSCLE_OXYGEN_SATURATED_PERCENT_MIN: {
            return R.string.bdef_name_muscle_oxygen_saturated_percent_min;
        }
        case MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_MIN: {
            return R.string.bdef_name_muscle_oxygen_saturated_percent_lap_min;
        }
        case MUSCLE_OXYGEN_SATURATED_PERCENT_MAX: {
            return R.string.bdef_name_muscle_oxygen_saturated_percent_max;
        }
        case MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_MAX: {
            return R.string.bdef_name_muscle_oxygen_saturated_percent_lap_max;
        }
        case LAP_NUMBER:
            return R.string.bdefn_name_info_lap_no;
        case START_TIME:
            return R.string.bdefn_name_info_start_time;

        // The gear types map one to one onto gear_selection resources, and the with-total variants
        // have their own entries, separate from the plain number ones. In getShortNameId the
        // resource returned for GEAR_SELECTION_RATIO_NUMBER_OF_TEETH is also that method's
        // fallback for unhandled types, which is not the case here.
        case GEAR_SELECTION_NUMBER:
            return R.string.bdefn_name_gear_selection_number;
        case GEAR_SELECTION_NUMBER_WITH_TOTAL:
            return R.string.bdefn_name_gear_selection_number_with_total;

        case GEAR_SELECTION_NUMBER_FRONT:
            return R.string.bdefn_name_gear_selection_number_front;
        case GEAR_SELECTION_NUMBER_FRONT_WITH_TOTAL:
            return R.string.bdefn_name_gear_selection_number_front_with_total;

        case GEAR_SELECTION_NUMBER_REAR:
            return R.string.bdefn_name_gear_selection_number_rear;
        case GEAR_SELECTION_NUMBER_REAR_WITH_TOTAL:
            return R.string.bdefn_name_gear_selection_number_rear_with_total;

        case GEAR_SELECTION_NUMBER_VISUAL:
            return R.string.bdefn_name_gear_selection_number_visual;
        case GEAR_SELECTION_RATIO_NUMBER_OF_TEETH:
            return R.string.bdefn_name_gear_selection_ratio_teeth;

        case WORKOUT_TYPE:
            return R.string.bdefn_name_info_workout_type;

        case PLAN_TARGET_POWER:
            return R.string.bdefn_name_plan_target_power;
        case PLAN_TARGET_CADENCE:
            return R.string.bdefn_name_plan_target_cadence;
        case PLAN_TARGET_HEARTRATE:
            return R.string.bdefn_name_plan_target_heartrate;

        case SEGMENT_DISTANCE_REMAINING:
            return R.string.bdefn_name_segment_distance_remaining;

        // The plan remaining-time long names end in _remaining_sec, while the short labels for the
        // same types end in _duration_remaining_sec. Keep both sets in step when renaming either.
        case PLAN_INTERVAL_REMAINING:
            return R.string.bdefn_name_plan_interval_remaining_sec;
        case PLAN_WORKOUT_REMAINING:
            return R.string.bdefn_name_plan_workout_remaining_sec;
        case PLAN_INTERVAL_COUNT:
            return R.string.bdefn_name_plan_interval_count;

        case GAP:
            return R.string.bdefn_name_gap;
        case GAP_AVG:
            return R.string.bdefn_name_gap_avg;
        case GAP_LAP_AVG:
            return R.string.bdefn_name_gap_lap_avg;
        case GAP_LAST_LAP_AVG:
            return R.string.bdefn_name_gap_last_lap_avg;

        case SEGMENT_DURATION_ACTIVE:
            return R.string.bdefn_name_segment_duration_active;
        case SEGMENT_AHEAD_BEHIND_TIME:
            return R.string.bdefn_name_segment_ahead_behind;
        case SEGMENT_DURATION_TARGET:
            return R.string.bdefn_name_segment_duration_target;
        case SEGMENT_DURATION_ESTIMATED:
            return R.string.bdefn_name_segment_duration_estimated;

        case TYRE_PRESSURE:
            return R.string.bdefn_name_tyre_pressure;

        case RELATIVE_EFFORT:
            return R.string.bdefn_name_relative_effort;

        case PIONEER_PM_EFFICIENCY:
            return R.string.bdefn_name_pedal_efficiency;

        case PIONEER_PM_EFFICIENCY_AVG:
            return R.string.bdefn_name_pedal_efficiency_workout;

        case PIONEER_PM_EFFICIENCY_LAP_AVG:
            return R.string.bdefn_name_pedal_efficiency_lap;

        // Reached only for a CruxDefnType value with no case above. Logger.assert_ receives the
        // type itself so the report can name it; the break then leaves the switch so the method
        // can return its fallback id instead of failing to produce one.
        default:
            Logger.assert_(type);
            break;
        }
        // Fallback for unhandled types: the caller gets the speed long name, so an unmapped type
        // shows as speed rather than causing an error. For example, a new constant added to
        // CruxDefnType but not to this switch is reported through Logger.assert_ and then labelled
        // with bdefn_name_speed.
        return R.string.bdefn_name_speed;
    }

    /**
     * Returns the short label for a type, choosing between unit-specific resources with three
     * flags that are read separately. isMetric drives speed, distance, route and segment-distance
     * labels; isMetricElevation drives only the six ascent and descent labels; isCelsius drives
     * only the four temperature labels. The flags can disagree: with isMetric false and
     * isMetricElevation true, DISTANCE yields bdefn_miles while ASCENT yields bdefn_ascent_m.
     * Types without a case are reported through Logger.assert_ and, if that call returns, get the
     * gear-teeth label, which is a different fallback from getLongNameId's.
     */
    public static @StringRes int getShortNameId(@NonNull CruxDefnType type,
                                                boolean isMetric,
                                                boolean isMetricElevation,
                                                boolean isCelsius) {
        // As in getLongNameId, each case returns at once, so case order does not matter. Unlike
        // the long names, several types share one short label here: the speed comparison types,
        // the power comparison types, ROUTE_TARGET_POWER and KICKR_ERG, and
        // SEGMENT_DURATION_ACTIVE and DURATION_ACTIVE. A short label id therefore cannot be mapped
        // back to a single type.
        switch (type) {
        case LAT:
            return R.string.bdefn_nav_lat;
        case LON:
            return R.string.bdefn_nav_lon;
        case HOR_ACC_GPS:
            return R.string.bdefn_nav_gps_accuracy;
        case HEADING_GPS:
            return R.string.bdefn_nav_gps_heading;
        // Only these four temperature cases read isCelsius. Example: getShortNameId(TEMPERATURE,
        // true, true, false) returns bdefn_temp_f, because the metric flags are not consulted for
        // temperature and isCelsius is false.
        case TEMPERATURE:
            return isCelsius ? R.string.bdefn_temp_c : R.string.bdefn_temp_f;
        case TEMPERATURE_MAX:
            return isCelsius ? R.string.bdefn_temp_max_c : R.string.bdefn_temp_max_f;
        case TEMPERATURE_MIN:
            return isCelsius ? R.string.bdefn_temp_min_c : R.string.bdefn_temp_min_f;
        case TEMPERATURE_AVG:
            return isCelsius ? R.string.bdefn_temp_avg_c : R.string.bdefn_temp_avg_f;
        // SPEED and both speed comparison types share one label, chosen only by isMetric. Example:
        // getShortNameId(SPEED_CMP_AVG, false, true, true) returns bdefn_mph, the same id that
        // SPEED gets with those flags, so the label alone does not show that a comparison is
        // displayed.
        case SPEED:
        case SPEED_CMP_LAP_AVG:
        case SPEED_CMP_AVG:
            return isMetric ? R.string.bdefn_kph : R.string.bdefn_mph;
        // The remaining speed statistics each have a kph and an mph resource, with isMetric
        // picking between them. A new speed statistic needs both resources and a ternary like
        // these, or its label will show the same unit whatever the user's setting.
        case SPEED_LAP_AVG:
            return isMetric ? R.string.bdefn_kph_lap : R.string.bdefn_mph_lap;
        case SPEED_AVG:
            return isMetric ? R.string.bdefn_avg_kph : R.string.bdefn_avg_mph;
        case SPEED_LAST_LAP_AVG:
            return isMetric ? R.string.bdefn_kph_last : R.string.bdefn_mph_last;
        case SPEED_BEST_AVG:
            return isMetric ? R.string.bdefn_best_lap_kph : R.string.bdefn_best_lap_mph;
        case SPEED_MAX:
            return isMetric ? R.string.bdefn_max_kph : R.string.bdefn_max_mph;
        case SPEED_LAP_MAX:
            return isMetric ? R.string.bdefn_spd_lap_max_kph : R.string.bdefn_spd_lap_max_mph;
        // Heart rate, cadence, zone and TIZ labels below do not depend on any flag, because these
        // quantities have no unit choice in this method. Note that some of them take a unit-style
        // resource such as bdefn_bpm or bdefn_rpm, while others use names such as bdefn_hr_avg.
        case HEARTRATE:
            return R.string.bdefn_bpm;
        case HEARTRATE_AVG:
            return R.string.bdefn_hr_avg;
        case HEARTRATE_LAP_AVG:
            return R.string.bdefn_bpm_lap;
        case HEARTRATE_LAST_LAP_AVG:
            return R.string.bdefn_bpm_last_lap;
        case HEARTRATE_MAX:
            return R.string.bdefn_hr_max;
        case HEARTRATE_LAP_MAX:
            return R.string.bdefn_hr_lap_max;
        case CADENCE:
            return R.string.bdefn_rpm;
        case CADENCE_AVG:
            return R.string.bdefn_cadence_avg;
        case CADENCE_LAP_AVG:
            return R.string.bdefn_rpm_lap;
        case CADENCE_LAST_LAP_AVG:
            return R.string.bdefn_rpm_last_lap;
        case CADENCE_MAX:
            return R.string.bdefn_cadence_max;
        case CADENCE_LAP_MAX:
            return R.string.bdefn_cadence_lap_max;
        case HEARTRATE_ZONE:
            return R.string.bdefn_hr_zone;
        case POWER_ZONE:
            return R.string.bdefn_pwr_zone;
        case HEARTRATE_TIZ_VISUAL:
            return R.string.bdefn_hr_tiz_visual;
        case POWER_TIZ_VISUAL:
            return R.string.bdefn_pwr_tiz_visual;
        case HEARTRATE_PERC:
            return R.string.bdefn_hr_percent_max;
        case TIZ_HR1:
            return R.string.bdefn_hr_tiz_1;
        case TIZ_HR2:
            return R.string.bdefn_hr_tiz_2;
        case TIZ_HR3:
            return R.string.bdefn_hr_tiz_3;
        case TIZ_HR4:
            return R.string.bdefn_hr_tiz_4;
        case TIZ_HR5:
            return R.string.bdefn_hr_tiz_5;
        case TIZ_PWR1:
            return R.string.bdefn_pwr_tiz_1;
        case TIZ_PWR2:
            return R.string.bdefn_pwr_tiz_2;
        case TIZ_PWR3:
            return R.string.bdefn_pwr_tiz_3;
        case TIZ_PWR4:
            return R.string.bdefn_pwr_tiz_4;
        case TIZ_PWR5:
            return R.string.bdefn_pwr_tiz_5;
        case TIZ_PWR6:
            return R.string.bdefn_pwr_tiz_6;
        case TIZ_PWR7:
            return R.string.bdefn_pwr_tiz_7;
        case TIZ_PWR8:
            return R.string.bdefn_pwr_tiz_8;
        // Distance labels follow isMetric, not isMetricElevation. Example:
        // getShortNameId(DISTANCE_LAP, true, false, false) returns bdefn_km_lap even though the
        // elevation flag is false.
        case DISTANCE:
            return isMetric ? R.string.bdefn_kilometers : R.string.bdefn_miles;
        case DISTANCE_LAP:
            return isMetric ? R.string.bdefn_km_lap : R.string.bdefn_miles_lap;
        case DISTANCE_LAST_LAP:
            return isMetric ? R.string.bdefn_km_last_lap : R.string.bdefn_miles_last_lap;
        case TIME:
            return R.string.bdefn_time_of_day;
        case DURATION_TOTAL:
            return R.string.bdefn_time_total;
        case DURATION_ACTIVE:
            return R.string.bdefn_time_active;
        case DURATION_PAUSED:
            return R.string.bdefn_time_paused;
        // DURATION_ACTIVE_LAP takes the plain bdefn_lap resource instead of a time-specific name.
        // Its long-name counterpart is bdefn_name_time_lap_active, so only the long name
        // identifies it as an active lap time.
        case DURATION_ACTIVE_LAP:
            return R.string.bdefn_lap;
        case DURATION_ACTIVE_LAST:
            return R.string.bdefn_time_lap_active_last;
        case DURATION_ACTIVE_BEST:
            return R.string.bdefn_time_lap_active_best;
        // These six ascent and descent cases are the only ones that read isMetricElevation; each
        // picks a metre or a foot resource. Example: getShortNameId(DESCENT_LAST_LAP, true, false,
        // true) returns bdefn_last_lap_descent_ft.
        case ASCENT:
            return isMetricElevation ? R.string.bdefn_ascent_m : R.string.bdefn_ascent_ft;
        case DESCENT:
            return isMetricElevation ? R.string.bdefn_descent_m : R.string.bdefn_descent_ft;
        case ASCENT_LAP:
            return isMetricElevation ? R.string.bdefn_lap_ascent_m : R.string.bdefn_lap_ascent_ft;
        case DESCENT_LAP:
            return isMetricElevation ? R.string.bdefn_lap_descent_m : R.string.bdefn_lap_descent_ft;
        case ASCENT_LAST_LAP:
            return isMetricElevation ? R.string.bdefn_last_lap_ascent_m : R.string.bdefn_last_lap_ascent_ft;
        case DESCENT_LAST_LAP:
            return isMetricElevation ? R.string.bdefn_last_lap_descent_m : R.string.bdefn_last_lap_descent_ft;
        case GRADE:
            return R.string.bdefn_grade;
        case GRADE_AVG:
            return R.string.bdefn_grade_avg;
        case GRADE_LAP_AVG:
            return R.string.bdefn_grade_lap_avg;
        case GRADE_LAST_LAP_AVG:
            return R.string.bdefn_grade_last_lap_avg;
        // Elevation and grade labels return a single resource each and read none of the flags, so
        // the isMetricElevation setting does not change them here. Any unit they show comes from
        // the resource text alone.
        case ELEVATION:
            return R.string.bdefn_elevation;
        case ELEVATION_MAX:
            return R.string.bdefn_elevation_max;
        case ELEVATION_MIN:
            return R.string.bdefn_elevation_min;
        // VERT_SPEED returns bdefn_vertical_spd_m for every combination of flags; neither isMetric
        // nor isMetricElevation is read in this case.
        case VERT_SPEED:
            return R.string.bdefn_vertical_spd_m;
        case CALORIES:
            return R.string.bdefn_cal;
        case POWER_KICKR:
            return R.string.bdefn_pwr_kickr;
        // Both power comparison types fall through to the shared bdefn_watts label, the same
        // pattern as the speed comparison cases. Their long names differ, so use getLongNameId
        // wherever the two must be told apart.
        case POWER_CMP_LAP_AVG:
        case POWER_CMP_AVG:
            return R.string.bdefn_watts;
        case POWER_TO_WEIGHT:
            return R.string.bdefn_pwr_to_weight;
        case POWER_TO_WEIGHT_AVG:
            return R.string.bdefn_pwr_to_weight_avg;
        case POWER_TO_WEIGHT_LAP_AVG:
            return R.string.bdefn_pwr_to_weight_lap;
        case POWER_TO_WEIGHT_LAST_LAP_AVG:
            return R.string.bdefn_pwr_to_weight_last_lap;
        case POWER_AVG:
            return R.string.bdefn_avg_watts;
        case POWER_LAP_AVG:
            return R.string.bdefn_pwr_lap_avg;
        case POWER_LAST_LAP_AVG:
            return R.string.bdefn_pwr_last_lap_avg;
        case POWER_MAX:
            return R.string.bdefn_pwr_max;
        case POWER_LAP_MAX:
            return R.string.bdefn_pwr_lap_max;
        case POWER_BIKE_TSS:
            return R.string.bdefn_tss;
        case POWER_BIKE_VI:
            return R.string.bdefn_vi;
        case POWER_BIKE_NP:
            return R.string.bdefn_pwr_normalized;
        case POWER_BIKE_NP_LAP:
            return R.string.bdefn_pwr_normalized_lap;
        case POWER_BIKE_NP_LAST_LAP:
            return R.string.bdefn_pwr_normalized_last_lap;
        case POWER_BIKE_IF:
            return R.string.bdefn_pwr_if;
        case POWER_BIKE_LR_BALANCE:
            return R.string.bdefn_pwr_lr_balance;
        case POWER_BIKE_LR_BALANCE_AVG:
            return R.string.bdefn_pwr_lrbal_avg;
        case POWER_BIKE_LR_BALANCE_LAP_AVG:
            return R.string.bdefn_pwr_lrbal_lap_avg;
        case POWER_BIKE_LR_BALANCE_LAST_LAP_AVG:
            return R.string.bdefn_pwr_lrbal_last_lap_avg;
        case POWER_BIKE_PEDAL_SMOOTHNESS:
            return R.string.bdefn_pwr_pedal_smooth;
        case POWER_BIKE_PEDAL_SMOOTHNESS_AVG:
            return R.string.bdefn_pwr_pedal_smooth_avg;
        case POWER_BIKE_PEDAL_SMOOTHNESS_LAP_AVG:
            return R.string.bdefn_pwr_pedal_smooth_lap;
        case POWER_BIKE_PEDAL_SMOOTHNESS_LAST_LAP_AVG:
            return R.string.bdefn_pwr_pedal_smooth_last_lap;
        case POWER_BIKE_TORQUE_EFFECTIVENESS:
            return R.string.bdefn_torque_effectiveness;
        case POWER_BIKE_TORQUE_EFFECTIVENESS_AVG:
            return R.string.bdefn_torque_effectiveness_avg;
        case POWER_BIKE_TORQUE_EFFECTIVENESS_LAP_AVG:
            return R.string.bdefn_torque_effectiveness_lap;
        case POWER_BIKE_TORQUE_EFFECTIVENESS_LAST_LAP_AVG:
            return R.string.bdefn_torque_effectiveness_last_lap;
        // The balance and torque moving-window labels use ma-suffixed resource names, unlike the
        // 03s/05s/20s/30s names of their long-name counterparts and of the POWER_ window labels
        // below.
        case POWER_BIKE_LR_BALANCE_03S:
            return R.string.bdefn_pwr_lrbal_ma3;
        case POWER_BIKE_LR_BALANCE_05S:
            return R.string.bdefn_pwr_lrbal_ma5;
        case POWER_BIKE_LR_BALANCE_20S:
            return R.string.bdefn_pwr_lrbal_ma20;
        case POWER_BIKE_LR_BALANCE_30S:
            return R.string.bdefn_pwr_lrbal_ma30;
        case TORQUE_BIKE_03S: {
            return R.string.bdefn_torque_bike_ma3;
        }
        case TORQUE_BIKE_05S: {
            return R.string.bdefn_torque_bike_ma5;
        }
        case TORQUE_BIKE_20S: {
            return R.string.bdefn_torque_bike_ma20;
        }
        case TORQUE_BIKE_30S: {
            return R.string.bdefn_torque_bike_ma30;
        }
        case POWER_03S:
            return R.string.bdefn_pwr_03s_avg;
        case POWER_05S:
            return R.string.bdefn_pwr_05s_avg;
        case POWER_20S:
            return R.string.bdefn_pwr_20s_avg;
        case POWER_30S:
            return R.string.bdefn_pwr_30s_avg;
        case POWER_60S:
            return R.string.bdefn_pwr_60s_avg;
        case POWER_05M:
            return R.string.bdefn_pwr_05m_avg;
        case POWER_20M:
            return R.string.bdefn_pwr_20m_avg;
        case POWER_30M:
            return R.string.bdefn_pwr_30m_avg;
        case POWER_60M:
            return R.string.bdefn_pwr_60m_avg;
        case POWER_03S_MAX:
            return R.string.bdefn_pwr_03s_max;
        case POWER_05S_MAX:
            return R.string.bdefn_pwr_05s_max;
        case POWER_20S_MAX:
            return R.string.bdefn_pwr_20s_max;
        case POWER_30S_MAX:
            return R.string.bdefn_pwr_30s_max;
        case POWER_60S_MAX:
            return R.string.bdefn_pwr_60s_max;
        case POWER_05M_MAX:
            return R.string.bdefn_pwr_05m_max;
        case POWER_20M_MAX:
            return R.string.bdefn_pwr_20m_max;
        case POWER_30M_MAX:
            return R.string.bdefn_pwr_30m_max;
        case POWER_60M_MAX:
            return R.string.bdefn_pwr_60m_max;
        case POWER_BIKE_PERCENT_FTP:
            return R.string.bdefn_pwr_percent_ftp;
        case POWER_BIKE_PERCENT_FTP_AVG:
            return R.string.bdefn_pwr_percent_ftp_avg;
        case POWER_BIKE_PERCENT_FTP_LAP:
            return R.string.bdefn_pwr_percent_ftp_lap;
        case POWER_BIKE_PERCENT_FTP_LAST_LAP:
            return R.string.bdefn_pwr_percent_ftp_last_lap;
        case POWER_BIKE_03S_PERCENT_FTP:
            return R.string.bdefn_pwr_03s_percent_ftp;
        case POWER_BIKE_05S_PERCENT_FTP:
            return R.string.bdefn_pwr_05s_percent_ftp;
        case POWER_BIKE_20S_PERCENT_FTP:
            return R.string.bdefn_pwr_20s_percent_ftp;
        case POWER_BIKE_30S_PERCENT_FTP:
            return R.string.bdefn_pwr_30s_percent_ftp;
        case MECHANICAL_WORK_BIKE:
            return R.string.bdefn_kjoules;
        case CALORIE_RATE:
            return R.string.bdefn_pwr_cal_per_hr;
        case KICKR_ERG:
            return R.string.bdefn_kickr_target_pwr;
        case KICKR_LVL:
            return R.string.bdefn_kickr_level;
        case KICKR_RES:
            return R.string.bdefn_kickr_resistance;
        // ROUTE_DISTANCE_REMAINING chooses km or mi from isMetric, but
        // ROUTE_DISTANCE_NEXT_COURSE_POINT on the next case returns a single resource with no unit
        // choice.
        case ROUTE_DISTANCE_REMAINING:
            return isMetric ? R.string.bdefn_nav_dist_remaining_km : R.string.bdefn_nav_dist_remaining_mi;
        case ROUTE_DISTANCE_NEXT_COURSE_POINT:
            return R.string.bdefn_nav_dist_next_turn;
        // Returns the same resource as KICKR_ERG above, so the two types have identical short
        // labels.
        case ROUTE_TARGET_POWER:
            return R.string.bdefn_kickr_target_pwr;
        // Route target speed follows isMetric like the other speed labels. Example:
        // getShortNameId(ROUTE_TARGET_SPEED, false, false, false) returns bdefn_target_spd_mph.
        case ROUTE_TARGET_SPEED:
            return isMetric ? R.string.bdefn_target_spd_kph : R.string.bdefn_target_spd_mph;
        case BATTERY_LOCAL:
            return R.string.bdefn_battery;
        case BATTERY_REMOTE:
            return R.string.bdefn_battery_phone;
        case TORQUE_BIKE: {
            return R.string.bdefn_torque_bike;
        }
        case TORQUE_BIKE_AVG: {
            return R.string.bdefn_torque_bike_avg;
        }
        case TORQUE_BIKE_LAP_AVG: {
            return R.string.bdefn_torque_bike_lap;
        }
        case TORQUE_BIKE_LAST_LAP_AVG: {
            return R.string.bdefn_torque_bike_last_lap;
        }

        case MUSCLE_OXYGEN_TOTAL_CONCENTRATION: {
            return R.string.bdef_muscle_oxygen_total_concentration;
        }
        case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_AVG: {
            return R.string.bdef_muscle_oxygen_total_concentration_avg;
        }
        case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_AVG: {
            return R.string.bdef_muscle_oxygen_total_concentration_lap_avg;
        }
        case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_MIN: {
            return R.string.bdef_muscle_oxygen_total_concentration_min;
        }
        case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_MIN: {
            return R.string.bdef_muscle_oxygen_total_concentration_lap_min;
        }
        case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_MAX: {
            return R.string.bdef_muscle_oxygen_total_concentration_max;
        }
        case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_MAX: {
            return R.string.bdef_muscle_oxygen_total_concentration_lap_max;
        }

        case MUSCLE_OXYGEN_SATURATED_PERCENT: {
            return R.string.bdef_muscle_oxygen_saturated_percent;
        }
        case MUSCLE_OXYGEN_SATURATED_PERCENT_AVG: {
            return R.string.bdef_muscle_oxygen_saturated_percent_avg;
        }
        case MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_AVG: {
            return R.string.bdef_muscle_oxygen_saturated_percent_lap_avg;
        }
        case MUSCLE_OXYGEN_SATURATED_PERCENT_MIN: {
            return R.string.bdef_muscle_oxygen_saturated_percent_min;
        }
        case MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_MIN: {
            return R.string.bdef_muscle_oxygen_saturated_percent_lap_min;
        }
        case MUSCLE_OXYGEN_SATURATED_PERCENT_MAX: {
            return R.string.bdef_muscle_oxygen_saturated_percent_max;
        }
        case MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_MAX: {
            return R.string.bdef_muscle_oxygen_saturated_percent_lap_max;
        }
        // The lap, start-time, gear, workout and plan labels below read no flags. The plan
        // remaining-time resources here end in _duration_remaining_sec, unlike the long-name
        // resources for the same types.
        case LAP_NUMBER:
            return R.string.bdefn_info_lap;
        case START_TIME:
            return R.string.bdefn_info_start_time;

        case GEAR_SELECTION_NUMBER:
            return R.string.bdefn_gear_selection_number;
        case GEAR_SELECTION_NUMBER_WITH_TOTAL:
            return R.string.bdefn_gear_selection_number_with_total;

        case GEAR_SELECTION_NUMBER_FRONT:
            return R.string.bdefn_gear_selection_number_front;
        case GEAR_SELECTION_NUMBER_FRONT_WITH_TOTAL:
            return R.string.bdefn_gear_selection_number_front_with_total;

        case GEAR_SELECTION_NUMBER_REAR:
            return R.string.bdefn_gear_selection_number_rear;
        case GEAR_SELECTION_NUMBER_REAR_WITH_TOTAL:
            return R.string.bdefn_gear_selection_number_rear_with_total;

        case GEAR_SELECTION_NUMBER_VISUAL:
            return R.string.bdefn_gear_selection_number_visual;
        case GEAR_SELECTION_RATIO_NUMBER_OF_TEETH:
            return R.string.bdefn_gear_selection_ratio_teeth;

        case WORKOUT_TYPE:
            return R.string.bdefn_workout_type;

        case PLAN_TARGET_POWER:
            return R.string.bdefn_plan_target_power;
        case PLAN_TARGET_CADENCE:
            return R.string.bdefn_plan_target_cadence;
        case PLAN_TARGET_HEARTRATE:
            return R.string.bdefn_plan_target_heartrate;
        case PLAN_INTERVAL_REMAINING:
            return R.string.bdefn_plan_interval_duration_remaining_sec;
        case PLAN_WORKOUT_REMAINING:
            return R.string.bdefn_plan_workout_duration_remaining_sec;
        case PLAN_INTERVAL_COUNT:
            return R.string.bdefn_plan_interval_count;

        case GAP:
            return R.string.bdefn_gap;
        case GAP_AVG:
            return R.string.bdefn_gap_avg;
        case GAP_LAP_AVG:
            return R.string.bdefn_gap_lap_avg;
        case GAP_LAST_LAP_AVG:
            return R.string.bdefn_gap_last_lap_avg;

        // Segment distance remaining picks between m and ft using isMetric, not isMetricElevation.
        // Example: getShortNameId(SEGMENT_DISTANCE_REMAINING, false, true, true) returns
        // bdefn_togo_ft.
        case SEGMENT_DISTANCE_REMAINING:
            return isMetric ? R.string.bdefn_togo_m : R.string.bdefn_togo_ft;
        // Returns the same bdefn_time_active resource as DURATION_ACTIVE, so segment active time
        // and overall active time carry the same short label.
        case SEGMENT_DURATION_ACTIVE:
            return R.string.bdefn_time_active;
        case SEGMENT_AHEAD_BEHIND_TIME:
            return R.string.bdefn_segment_ahead;
        case SEGMENT_DURATION_TARGET:
            return R.string.bdefn_segment_pr_time;
        case SEGMENT_DURATION_ESTIMATED:
            return R.string.bdefn_est_end_time;

        case TYRE_PRESSURE:
            return R.string.bdefn_tyre_pressure;

        case RELATIVE_EFFORT:
            return R.string.bdefn_relative_effort;

        case PIONEER_PM_EFFICIENCY:
            return R.string.bdefn_pedal_efficiency;

        case PIONEER_PM_EFFICIENCY_AVG:
            return R.string.bdefn_pedal_efficiency_workout;

        case PIONEER_PM_EFFICIENCY_LAP_AVG:
            return R.string.bdefn_pedal_efficiency_lap;

        // Reached only for a type with no case in this switch. Logger.assert_ is given the type,
        // and the break leads to the fallback return below.
        default:
            Logger.assert_(type);
            break;
        }
        // Fallback short label for unhandled types is the gear-teeth ratio label, while
        // getLongNameId falls back to the speed name. A missing case can therefore show two labels
        // that do not match in the short and long forms.
        return R.string.bdefn_gear_selection_ratio_teeth;
    }

    public static int getWorkoutDetailsNameId(@NonNull CruxDefnType type,
                                         boolean isMetric,
                                         boolean isMetricElevation,
                                         boolean isCelsius) {
        // Only the peak power maximum cases are overridden here. Example:
        // getWorkoutDetailsNameId(POWER_20M_MAX, true, true, true) returns
        // workout_details_pwr_20m_max, and the flags play no part in that result.
        switch (type) {
            // These nine ids replace the bdefn_pwr_*_max short labels that getShortNameId would
            // otherwise return for the same types. A new peak-maximum window needs a case here
            // too, or it silently takes the short label through the default.
            case POWER_03S_MAX:
                return R.string.workout_details_pwr_03s_max;
            case POWER_05S_MAX:
                return R.string.workout_details_pwr_05s_max;
            case POWER_20S_MAX:
                return R.string.workout_details_pwr_20s_max;
            case POWER_30S_MAX:
                return R.string.workout_details_pwr_30s_max;
            case POWER_60S_MAX:
                return R.string.workout_details_pwr_60s_max;
            case POWER_05M_MAX:
                return R.string.workout_details_pwr_05m_max;
            case POWER_20M_MAX:
                return R.string.workout_details_pwr_20m_max;
            case POWER_30M_MAX:
                return R.string.workout_details_pwr_30m_max;
            case POWER_60M_MAX:
                return R.string.workout_details_pwr_60m_max;
            // Every type other than the nine above goes through getShortNameId. Example:
            // getWorkoutDetailsNameId(DISTANCE, true, false, false) returns bdefn_kilometers, and
            // an unhandled type is reported through Logger.assert_ inside getShortNameId and gets
            // its gear-teeth fallback.
            default:
                return getShortNameId(type, isMetric, isMetricElevation, isCelsius);
        }
    }
}
