/*
 * Maps each track data definition to a fixed integer code and a mini flag, and builds on demand
 * the standard CruxDefn that says which CruxDataType to read and how to aggregate it: as an
 * instant value, over the workout, over the current lap, or over a period such as the last lap.
 * getStdDefn checks the shared EnumMap cache and calls createStdDefn only when a constant has no
 * stored definition, so later calls reuse the stored object. fromCode goes the other way, from a
 * code to a constant, through a SparseArray. The static block fills that SparseArray when the
 * class initializes and fails initialization if two constants share a code.
 */
package com.ralrevio.crux.track;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.log.Logger;

import java.util.EnumMap;

/**
 * Standard track data definitions, each identified by a unique code.
 */
public enum CruxDefnType {

    /**
     * The first argument is the code that fromCode resolves. Codes are written in hex and need not
     * follow declaration order, as here where 0xB3 is followed by 0x109. Only uniqueness is
     * enforced, by the static block at the end. Declaration order still sets the order of VALUES
     * and the ordinals that the EnumMap cache is indexed by. Reordering constants therefore
     * changes iteration order but not lookups by code.
     */
    TORQUE_BIKE(0xB3),
    TORQUE_BIKE_AVG(0x109),
    TORQUE_BIKE_LAP_AVG(0x10A),
    TORQUE_BIKE_LAST_LAP_AVG(0x10B),


    /**
     * In createStdDefn, POWER_KICKR gets the same shape as POWER_CMP_AVG: an instant POWER
     * definition compared against the workout average.
     */
    POWER_KICKR(0xB1),

    /**
     * Passing true as the second argument sets mini. Constants given only a code, like
     * SPEED_CMP_LAP_AVG below, get mini false through the one-argument constructor.
     */
    SPEED(0xC9, true),
    SPEED_CMP_LAP_AVG(0x9B),
    SPEED_CMP_AVG(0x9E),
    SPEED_LAP_AVG(0x01, true),
    SPEED_AVG(0x02, true),
    SPEED_LAST_LAP_AVG(0x03, true),
    SPEED_BEST_AVG(0x04),
    SPEED_MAX(0x05, true),
    SPEED_LAP_MAX(0x06, true),


    /**
     * The explicit false gives the same result as the one-argument constructor that most constants
     * use.
     */
    GAP(0x137, false),
    GAP_AVG(0x138, false),
    GAP_LAP_AVG(0x139, false),
    GAP_LAST_LAP_AVG(0x13A, false),

    DISTANCE(0x0A, true),           // Total Workout distance
    DISTANCE_LAP(0x0B, true),
    /**
     * DISTANCE_LAST_LAP takes 0xFE, far from 0x0A and 0x0B. A group's codes can be scattered as
     * long as no other constant reuses them.
     */
    DISTANCE_LAST_LAP(0xFE, true),

    ROUTE_DISTANCE_REMAINING(0x14),
    ROUTE_DISTANCE_NEXT_COURSE_POINT(0x15),

    LAT(0x123),
    LON(0x124),
    HEADING_GPS(0x18),
    HOR_ACC_GPS(0x19),

    TIME(0x1E, true),                // Time of day
    DURATION_TOTAL(0x1F, true),      // Total time of workout
    DURATION_ACTIVE(0x20, true),
    DURATION_PAUSED(0x21, true),
    DURATION_ACTIVE_LAP(0x22, true),
    /**
     * Not every duration variant reads a data type. DURATION_ACTIVE returns the shared
     * CruxDefn.DURATION_ACTIVE field, while the lap, last-lap and best variants use dedicated
     * activeTime factories in createStdDefn.
     */
    DURATION_ACTIVE_LAST(0x23, true),
    DURATION_ACTIVE_BEST(0x24),     // Active time of the BestLap

    /**
     * The segment constants map to CruxDefn factories that take no arguments, rather than to a
     * data type plus an aggregation.
     */
    SEGMENT_DURATION_ACTIVE(0xEE),
    SEGMENT_AHEAD_BEHIND_TIME(0xEF),
    SEGMENT_DURATION_TARGET(0xF0),
    SEGMENT_DISTANCE_REMAINING(0xF1),
    SEGMENT_DURATION_ESTIMATED(0xF2),

    ASCENT(0x28),                    // Workout
    DESCENT(0x29),                   // Workout
    ASCENT_LAP(0x2A),
    DESCENT_LAP(0x2B),

    /**
     * These codes, 0xFF and 0x100, sit next to DISTANCE_LAST_LAP's 0xFE rather than near the other
     * ascent and descent codes, 0x28 to 0x2B.
     */
    ASCENT_LAST_LAP(0xFF),
    DESCENT_LAST_LAP(0x100),

    GRADE(0x2C),
    GRADE_AVG(0x101),
    GRADE_LAP_AVG(0x102),
    GRADE_LAST_LAP_AVG(0x103),
    ELEVATION(0x2D),                 // Current
    ELEVATION_MAX(0x2E),             // Over workout
    ELEVATION_MIN(0xED),             // Over workout
    VERT_SPEED(0x2F),

    TEMPERATURE(0x32),               // Current
    TEMPERATURE_MAX(0x33),           // Over workout
    TEMPERATURE_MIN(0x34),           // Over workout
    TEMPERATURE_AVG(0x35),           // Over workout

    /**
     * For cadence, createStdDefn builds the averages from the REVS data type, while the instant
     * and max values read CADENCE itself.
     */
    CADENCE(0x3C, true),                // Instant
    CADENCE_AVG(0x3D, true),            // Over workout
    CADENCE_LAP_AVG(0x3E, true),        // Current lap
    CADENCE_LAST_LAP_AVG(0x10D),        // Last lap
    CADENCE_MAX(0x3F, true),            // Over workout
    CADENCE_LAP_MAX(0x40, true),        // Current lap

    /**
     * In the same way, the heart-rate averages aggregate HEART_BEATS, while the current and max
     * values read HEARTRATE.
     */
    HEARTRATE(0x46, true),
    HEARTRATE_AVG(0x47, true),
    HEARTRATE_LAP_AVG(0x48, true),
    HEARTRATE_LAST_LAP_AVG(0x10C, true),
    HEARTRATE_MAX(0x49, true),
    HEARTRATE_LAP_MAX(0x4A, true),
    HEARTRATE_PERC(0x4C),
    HEARTRATE_ZONE(0x4B),               // The current HEARTRATE_ZONE
    HEARTRATE_TIZ_VISUAL(0xF3),
    /**
     * The five zone constants take consecutive codes 0x4D to 0x51. Each accumulates its own TIZ_HR
     * data type over the workout.
     */
    TIZ_HR1(0x4D),                      // Time spent in each HRZ
    TIZ_HR2(0x4E),
    TIZ_HR3(0x4F),
    TIZ_HR4(0x50),
    TIZ_HR5(0x51),

    CALORIES(0x5A, true),               // Workout
    CALORIE_RATE(0x5C),
    MECHANICAL_WORK_BIKE(0x5B),         // Workout work_joules ( aka shaft work_joules )

    POWER_CMP_LAP_AVG(0x9C),
    POWER_CMP_AVG(0x9D),
    POWER_TO_WEIGHT(0x65),              // Current
    POWER_TO_WEIGHT_AVG(0x106),         // Over workout
    POWER_TO_WEIGHT_LAP_AVG(0x107),     // Over lap
    POWER_TO_WEIGHT_LAST_LAP_AVG(0x108),// Over last lap

    /**
     * POWER_AVG is the only power constant here whose definition is a shared field,
     * CruxDefn.POWER_BIKE_AVG. The lap and last-lap averages instead accumulate WORK_BIKE over
     * time.
     */
    POWER_AVG(0x66),                    // Over workout
    POWER_LAP_AVG(0x67),                // Over lap
    POWER_LAST_LAP_AVG(0x104),
    POWER_MAX(0x68),                    // Over workout
    POWER_LAP_MAX(0x69),                // Current lap

    POWER_BIKE_TSS(0x6A),               // Workout TSS
    POWER_BIKE_VI(0x136),               // Workout VI
    POWER_BIKE_NP(0x6B),                // Workout NP
    POWER_BIKE_NP_LAP(0x110),           // Lap NP
    POWER_BIKE_NP_LAST_LAP(0x119),      // Last Lap NP
    POWER_BIKE_IF(0x6C),                // Workout IF

    POWER_BIKE_LR_BALANCE(0x6D),
    POWER_BIKE_LR_BALANCE_AVG(0x6E),
    POWER_BIKE_LR_BALANCE_LAP_AVG(0x6F),
    POWER_BIKE_LR_BALANCE_LAST_LAP_AVG(0x105),      // Last lap
    /**
     * The rolling left/right balance windows use lastWorkout on their own data types, whereas the
     * torque windows of the same lengths use instant.
     */
    POWER_BIKE_LR_BALANCE_03S(0x70),
    POWER_BIKE_LR_BALANCE_05S(0xB5),
    POWER_BIKE_LR_BALANCE_20S(0x9F),
    POWER_BIKE_LR_BALANCE_30S(0xA0),

    POWER_BIKE_PEDAL_SMOOTHNESS(0x11A),
    POWER_BIKE_PEDAL_SMOOTHNESS_AVG(0x11B),
    POWER_BIKE_PEDAL_SMOOTHNESS_LAP_AVG(0x11C),
    POWER_BIKE_PEDAL_SMOOTHNESS_LAST_LAP_AVG(0x11D),

    POWER_BIKE_TORQUE_EFFECTIVENESS(0x11E),
    POWER_BIKE_TORQUE_EFFECTIVENESS_AVG(0x11F),
    POWER_BIKE_TORQUE_EFFECTIVENESS_LAP_AVG(0x120),
    POWER_BIKE_TORQUE_EFFECTIVENESS_LAST_LAP_AVG(0x121),

    POWER_BIKE_PERCENT_FTP(0x111),              // Current
    POWER_BIKE_PERCENT_FTP_AVG(0x112),          // Workout
    POWER_BIKE_PERCENT_FTP_LAP(0x113),          // Lap
    POWER_BIKE_PERCENT_FTP_LAST_LAP(0x114),     // Last Lap
    POWER_BIKE_03S_PERCENT_FTP(0x115),          // Current
    POWER_BIKE_05S_PERCENT_FTP(0x116),          // Current
    POWER_BIKE_20S_PERCENT_FTP(0x117),          // Current
    POWER_BIKE_30S_PERCENT_FTP(0x118),          // Current

    /**
     * POWER_ZONE and POWER_TIZ_VISUAL resolve to identical definitions: the last PWR_ZONE value
     * over the workout.
     */
    POWER_ZONE(0xF4),
    POWER_TIZ_VISUAL(0xF5),
    /**
     * The eight power zones take codes 0xF6 to 0xFD. Each accumulates its own TIZ_PWR data type
     * over the workout.
     */
    TIZ_PWR1(0xF6),                     // Time spent in each PWR zone
    TIZ_PWR2(0xF7),
    TIZ_PWR3(0xF8),
    TIZ_PWR4(0xF9),
    TIZ_PWR5(0xFA),
    TIZ_PWR6(0xFB),
    TIZ_PWR7(0xFC),
    TIZ_PWR8(0xFD),

    TORQUE_BIKE_03S(0xB6),
    TORQUE_BIKE_05S(0xB7),
    TORQUE_BIKE_20S(0xB8),
    TORQUE_BIKE_30S(0xB9),

    POWER_03S(0xB4),
    POWER_05S(0xA1),
    POWER_20S(0xA2),
    POWER_30S(0xA3),
    POWER_60S(0xA4),
    POWER_05M(0xA5),
    POWER_20M(0xA6),
    POWER_30M(0xA7),
    POWER_60M(0xA8),

    /**
     * Each of these reuses the data type of its plain rolling-window counterpart, such as
     * POWER_05S for POWER_05S_MAX, and takes the workout maximum through maxWorkout.
     */
    POWER_03S_MAX(0xBA),
    POWER_05S_MAX(0xA9),
    POWER_20S_MAX(0xAA),
    POWER_30S_MAX(0xAB),
    POWER_60S_MAX(0xAC),
    POWER_05M_MAX(0xAD),
    POWER_20M_MAX(0xAE),
    POWER_30M_MAX(0xAF),
    POWER_60M_MAX(0xB0),

    KICKR_ERG(0x78),
    KICKR_LVL(0x79),
    KICKR_RES(0x7A),

    ROUTE_TARGET_POWER(0x10E),
    ROUTE_TARGET_SPEED(0x10F),

    BATTERY_LOCAL(0x82),
    BATTERY_REMOTE(0x83),

    /**
     * All eight gear constants, including the rear and ratio variants, resolve to the same instant
     * definition on GEAR_INDEX_FRONT. They differ only by code and by constant identity.
     */
    GEAR_SELECTION_NUMBER(0xD2),
    GEAR_SELECTION_NUMBER_VISUAL(0xD8),
    GEAR_SELECTION_NUMBER_WITH_TOTAL(0xD3),
    GEAR_SELECTION_NUMBER_FRONT(0xD4),
    GEAR_SELECTION_NUMBER_FRONT_WITH_TOTAL(0xD5),
    GEAR_SELECTION_NUMBER_REAR(0xD6),
    GEAR_SELECTION_NUMBER_REAR_WITH_TOTAL(0xD7),
    GEAR_SELECTION_RATIO_NUMBER_OF_TEETH(0xD9),

    //  NIRS

    MUSCLE_OXYGEN_TOTAL_CONCENTRATION(0xBB),
    /**
     * These constants read HEMOGLOBIN_* data types. For each measure, AVG, MIN and MAX come in
     * workout and current-lap forms, and there is no last-lap form.
     */
    MUSCLE_OXYGEN_TOTAL_CONCENTRATION_AVG(0xBC),
    MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_AVG(0xBD),
    MUSCLE_OXYGEN_TOTAL_CONCENTRATION_MIN(0xBE),
    MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_MIN(0xBF),
    MUSCLE_OXYGEN_TOTAL_CONCENTRATION_MAX(0xC0),
    MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_MAX(0xC1),

    MUSCLE_OXYGEN_SATURATED_PERCENT(0xC2),
    MUSCLE_OXYGEN_SATURATED_PERCENT_AVG(0xC3),
    MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_AVG(0xC4),
    MUSCLE_OXYGEN_SATURATED_PERCENT_MIN(0xC5),
    MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_MIN(0xC6),
    MUSCLE_OXYGEN_SATURATED_PERCENT_MAX(0xC7),
    MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_MAX(0xC8),

    LAP_NUMBER(0x9A),

    START_TIME(0x8D),

    WORKOUT_TYPE(0x125),

    /**
     * Each plan target constant reads the *_HI data type of its target.
     */
    PLAN_TARGET_POWER(0x126),
    PLAN_TARGET_CADENCE(0x127),
    PLAN_TARGET_HEARTRATE(0x128),
    PLAN_INTERVAL_REMAINING(0x129),
    PLAN_WORKOUT_REMAINING(0x12A),
    PLAN_INTERVAL_COUNT(0x12B),

    TYRE_PRESSURE(0x13C),
    RELATIVE_EFFORT(0x13D),

    PIONEER_PM_EFFICIENCY(0x13E),
    PIONEER_PM_EFFICIENCY_AVG(0x13F),
    PIONEER_PM_EFFICIENCY_LAP_AVG(0x140),

    /**
     * The semicolon closes the constant list. A new constant needs a code that no other constant
     * uses, or class initialization fails. It also needs a case in createStdDefn, or getStdDefn
     * reaches the logged fallback at the end of that switch.
     */
    ;

    /**
     * Cached all Values.
     */
    @NonNull
    public static final CruxDefnType[] VALUES = values();

    /**
     * This cache of standard definitions is shared by all constants. It starts empty, and
     * getStdDefn adds one entry per constant the first time that constant is asked for. Later
     * calls return the stored object instead of building a new one. It is declared before the
     * static block, so it already exists once class initialization finishes.
     */
    private static final EnumMap<CruxDefnType, CruxDefn> DEFNS =
            new EnumMap<>(CruxDefnType.class);

    /**
     * This is the numeric identifier that fromCode maps back to this constant. The static block
     * checks that it is unique across all constants.
     */
    private final int code;

    /**
     * This flag is set only through the constructors. Within this enum, only isMini reads it.
     */
    private final boolean mini;

    /**
     * Used by constants declared with a code alone, so mini defaults to false.
     */
    CruxDefnType(int code) {
        this.code = code;
        this.mini = false;
    }

    /**
     * Used by constants that pass the flag explicitly, whether true or false.
     */
    CruxDefnType(int code, boolean mini) {
        this.code = code;
        this.mini = mini;
    }

    /**
     * This is the key this constant is stored under in CODE_LOOKUP, so fromCode(getCode()) returns
     * this constant.
     */
    public int getCode() {
        return code;
    }

    /**
     * Returns the cached definition, building it on first use. For example, the first
     * SPEED.getStdDefn() finds no entry, gets CruxDefn.instant(SPEED) from createStdDefn and
     * stores it. A second call finds that entry and returns the same object.
     */
    @NonNull
    public CruxDefn getStdDefn() {
        CruxDefn defn = DEFNS.get(this);
        // EnumMap.get returns null when a constant has no entry. createStdDefn is annotated
        // non-null, so null here means only that the definition has not been built yet.
        if (defn == null) {
            defn = createStdDefn();
            DEFNS.put(this, defn);
        }

        return defn;
    }

    public boolean isMini() {
        return mini;
    }

    /**
     * Translates this constant into a CruxDefn through CruxDefn's static factories. instant reads
     * the current value of a data type. overWorkout and overLap aggregate it with a CruxAvgType,
     * and overPeriod adds a CruxPeriodDefn such as LAST_LAP. maxWorkout, lastWorkout and
     * accumOverWorkout are shorter workout-scoped forms. getStdDefn is the only caller shown, and
     * it caches the result.
     */
    @NonNull
    private CruxDefn createStdDefn() {
        switch (this) {
            //  GEAR

            case GEAR_SELECTION_NUMBER:
            case GEAR_SELECTION_NUMBER_WITH_TOTAL:
            case GEAR_SELECTION_NUMBER_FRONT:
            case GEAR_SELECTION_NUMBER_FRONT_WITH_TOTAL:
            case GEAR_SELECTION_NUMBER_REAR:
            case GEAR_SELECTION_NUMBER_REAR_WITH_TOTAL:
            case GEAR_SELECTION_NUMBER_VISUAL:
            case GEAR_SELECTION_RATIO_NUMBER_OF_TEETH:
                // One definition serves every gear constant listed above it.
                return CruxDefn.instant(CruxDataType.GEAR_INDEX_FRONT);

            //  TORQUE

            case TORQUE_BIKE:
                return CruxDefn.instant(CruxDataType.TORQUE_BIKE);
            // The usual four-way pattern is visible in this group: instant for the current value,
            // overWorkout and overLap with the same CruxAvgType, and overPeriod with LAST_LAP for
            // the previous lap.
            case TORQUE_BIKE_AVG:
                return CruxDefn.overWorkout(CruxDataType.TORQUE_BIKE, CruxAvgType.AVG);
            case TORQUE_BIKE_LAP_AVG:
                return CruxDefn.overLap(CruxDataType.TORQUE_BIKE, CruxAvgType.AVG);
            case TORQUE_BIKE_LAST_LAP_AVG:
                return CruxDefn.overPeriod(CruxDataType.TORQUE_BIKE, CruxAvgType.AVG, CruxPeriodDefn.LAST_LAP);

            //  CADENCE

            case CADENCE:
                return CruxDefn.instant(CruxDataType.CADENCE);
            case CADENCE_MAX:
                return CruxDefn.maxWorkout(CruxDataType.CADENCE);
            case CADENCE_LAP_MAX:
                return CruxDefn.overLap(CruxDataType.CADENCE, CruxAvgType.MAX);
            case CADENCE_AVG:
                // Cadence averages aggregate REVS with ACCUM_OVER_TIME instead of averaging
                // CADENCE samples with AVG. The lap and last-lap forms below follow the same
                // approach.
                return CruxDefn.overWorkout(CruxDataType.REVS, CruxAvgType.ACCUM_OVER_TIME);
            case CADENCE_LAP_AVG:         // Current lap
                return CruxDefn.overLap(CruxDataType.REVS, CruxAvgType.ACCUM_OVER_TIME);
            case CADENCE_LAST_LAP_AVG:
                return CruxDefn.overPeriod(CruxDataType.REVS, CruxAvgType.ACCUM_OVER_TIME, CruxPeriodDefn.LAST_LAP);

            //  CALORIES

            case CALORIES:
                return CruxDefn.accumOverWorkout(CruxDataType.CALORIES);
            case CALORIE_RATE:
                return CruxDefn.instant(CruxDataType.CALORIE_RATE);
            case MECHANICAL_WORK_BIKE:
                return CruxDefn.accumOverWorkout(CruxDataType.WORK_BIKE, 28);

            //  BATTERY

            case BATTERY_LOCAL:
                return CruxDefn.instant(CruxDataType.BATTERY_LOCAL);
            case BATTERY_REMOTE:
                return CruxDefn.instant(CruxDataType.BATTERY_REMOTE);

            //  ELEVATION

            case ASCENT:
                return CruxDefn.accumOverWorkout(CruxDataType.ASCENT);
            case DESCENT:
                return CruxDefn.accumOverWorkout(CruxDataType.DESCENT);
            case ASCENT_LAP:
                // The workout totals use the accumOverWorkout shortcut, while the lap forms spell
                // out ACCUM through overLap and overPeriod.
                return CruxDefn.overLap(CruxDataType.ASCENT, CruxAvgType.ACCUM);
            case DESCENT_LAP:
                return CruxDefn.overLap(CruxDataType.DESCENT, CruxAvgType.ACCUM);
            case ASCENT_LAST_LAP:
                return CruxDefn.overPeriod(CruxDataType.ASCENT, CruxAvgType.ACCUM, CruxPeriodDefn.LAST_LAP);
            case DESCENT_LAST_LAP:
                return CruxDefn.overPeriod(CruxDataType.DESCENT, CruxAvgType.ACCUM, CruxPeriodDefn.LAST_LAP);

            case ELEVATION:
                return CruxDefn.instant(CruxDataType.ELEVATION);
            case ELEVATION_MAX:
                return CruxDefn.maxWorkout(CruxDataType.ELEVATION);
            case ELEVATION_MIN:
                // ELEVATION_MIN takes the workout minimum through overPeriod with WORKOUT, while
                // TEMPERATURE_MIN gets the same kind of result through overWorkout with MIN.
                return CruxDefn.overPeriod(CruxDataType.ELEVATION, CruxAvgType.MIN, CruxPeriodDefn.WORKOUT);
            case GRADE:
                return CruxDefn.instant(CruxDataType.GRADE);
            case GRADE_AVG:
                return CruxDefn.overWorkout(CruxDataType.GRADE, CruxAvgType.AVG);
            case GRADE_LAP_AVG:
                return CruxDefn.overLap(CruxDataType.GRADE, CruxAvgType.AVG);
            case GRADE_LAST_LAP_AVG:
                return CruxDefn.overPeriod(CruxDataType.GRADE, CruxAvgType.AVG, CruxPeriodDefn.LAST_LAP);

            //  DISTANCE

            case DISTANCE:
                return CruxDefn.accumOverWorkout(CruxDataType.DISTANCE);
            case DISTANCE_LAP:
                return CruxDefn.overLap(CruxDataType.DISTANCE, CruxAvgType.ACCUM);
            case DISTANCE_LAST_LAP:
                return CruxDefn.overPeriod(CruxDataType.DISTANCE, CruxAvgType.ACCUM, CruxPeriodDefn.LAST_LAP);

            //  HR

            case HEARTRATE:
                return CruxDefn.instant(CruxDataType.HEARTRATE);
            case HEARTRATE_AVG:
                // Heart-rate averages aggregate HEART_BEATS with ACCUM_OVER_TIME instead of
                // averaging HEARTRATE samples.
                return CruxDefn.overWorkout(CruxDataType.HEART_BEATS, CruxAvgType.ACCUM_OVER_TIME);
            case HEARTRATE_LAP_AVG:
                return CruxDefn.overLap(CruxDataType.HEART_BEATS, CruxAvgType.ACCUM_OVER_TIME);
            case HEARTRATE_LAST_LAP_AVG:
                return CruxDefn.overPeriod(CruxDataType.HEART_BEATS, CruxAvgType.ACCUM_OVER_TIME, CruxPeriodDefn.LAST_LAP);
            case HEARTRATE_MAX:
                return CruxDefn.maxWorkout(CruxDataType.HEARTRATE);
            case HEARTRATE_LAP_MAX:
                return CruxDefn.overLap(CruxDataType.HEARTRATE, CruxAvgType.MAX);
            case HEARTRATE_PERC:
                // LAST keeps the most recent value over the workout rather than combining samples.
                return CruxDefn.overWorkout(CruxDataType.HEARTRATE_PERC, CruxAvgType.LAST);
            case TIZ_HR1:
                return CruxDefn.accumOverWorkout(CruxDataType.TIZ_HR1);
            case TIZ_HR2:
                return CruxDefn.accumOverWorkout(CruxDataType.TIZ_HR2);
            case TIZ_HR3:
                return CruxDefn.accumOverWorkout(CruxDataType.TIZ_HR3);
            case TIZ_HR4:
                return CruxDefn.accumOverWorkout(CruxDataType.TIZ_HR4);
            case TIZ_HR5:
                return CruxDefn.accumOverWorkout(CruxDataType.TIZ_HR5);

            //  PWR + TIZ

            case TIZ_PWR1:
                return CruxDefn.accumOverWorkout(CruxDataType.TIZ_PWR1);
            case TIZ_PWR2:
                return CruxDefn.accumOverWorkout(CruxDataType.TIZ_PWR2);
            case TIZ_PWR3:
                return CruxDefn.accumOverWorkout(CruxDataType.TIZ_PWR3);
            case TIZ_PWR4:
                return CruxDefn.accumOverWorkout(CruxDataType.TIZ_PWR4);
            case TIZ_PWR5:
                return CruxDefn.accumOverWorkout(CruxDataType.TIZ_PWR5);
            case TIZ_PWR6:
                return CruxDefn.accumOverWorkout(CruxDataType.TIZ_PWR6);
            case TIZ_PWR7:
                return CruxDefn.accumOverWorkout(CruxDataType.TIZ_PWR7);
            case TIZ_PWR8:
                return CruxDefn.accumOverWorkout(CruxDataType.TIZ_PWR8);

            case HEARTRATE_ZONE:
                return CruxDefn.overWorkout(CruxDataType.HEARTRATE_ZONE, CruxAvgType.LAST);
            case POWER_ZONE:
                return CruxDefn.overWorkout(CruxDataType.PWR_ZONE, CruxAvgType.LAST);
            case HEARTRATE_TIZ_VISUAL:
                // Each visual constant returns the same definition as its zone constant:
                // HEARTRATE_TIZ_VISUAL like HEARTRATE_ZONE, and POWER_TIZ_VISUAL like POWER_ZONE.
                return CruxDefn.overWorkout(CruxDataType.HEARTRATE_ZONE, CruxAvgType.LAST);
            case POWER_TIZ_VISUAL:
                return CruxDefn.overWorkout(CruxDataType.PWR_ZONE, CruxAvgType.LAST);

            case POWER_BIKE_IF:
                return CruxDefn.overWorkout(CruxDataType.POWER_BIKE_IF, CruxAvgType.LAST);

            //  KICKR

            case KICKR_LVL:
                return CruxDefn.instant(CruxDataType.KICKR_LVL);
            case KICKR_RES:
                return CruxDefn.instant(CruxDataType.KICKR_RES);
            case KICKR_ERG:
                return CruxDefn.instant(CruxDataType.KICKR_ERG);

            //  ROUTE TARGETS

            case ROUTE_TARGET_POWER:
                return CruxDefn.instant(CruxDataType.ROUTE_TARGET_POWER);
            case ROUTE_TARGET_SPEED:
                return CruxDefn.instant(CruxDataType.ROUTE_TARGET_SPEED);

            //  NIRS

            case MUSCLE_OXYGEN_TOTAL_CONCENTRATION:
                return CruxDefn.instant(CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION);
            case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_AVG:
                return CruxDefn.overWorkout(CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION, CruxAvgType.AVG);
            case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_AVG:
                return CruxDefn.overLap(CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION, CruxAvgType.AVG);
            case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_MIN:
                return CruxDefn.overWorkout(CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION, CruxAvgType.MIN);
            case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_MIN:
                return CruxDefn.overLap(CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION, CruxAvgType.MIN);
            case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_MAX:
                return CruxDefn.overWorkout(CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION, CruxAvgType.MAX);
            case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_MAX:
                return CruxDefn.overLap(CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION, CruxAvgType.MAX);

            case MUSCLE_OXYGEN_SATURATED_PERCENT:
                return CruxDefn.instant(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT);
            case MUSCLE_OXYGEN_SATURATED_PERCENT_AVG:
                return CruxDefn.overWorkout(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT, CruxAvgType.AVG);
            case MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_AVG:
                return CruxDefn.overLap(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT, CruxAvgType.AVG);
            case MUSCLE_OXYGEN_SATURATED_PERCENT_MIN:
                return CruxDefn.overWorkout(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT, CruxAvgType.MIN);
            case MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_MIN:
                return CruxDefn.overLap(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT, CruxAvgType.MIN);
            case MUSCLE_OXYGEN_SATURATED_PERCENT_MAX:
                return CruxDefn.overWorkout(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT, CruxAvgType.MAX);
            case MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_MAX:
                return CruxDefn.overLap(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT, CruxAvgType.MAX);

            //  LAP

            case LAP_NUMBER:
                return CruxDefn.overWorkout(CruxDataType.LAP_INDEX, CruxAvgType.LAST);

            case ROUTE_DISTANCE_NEXT_COURSE_POINT:
                return CruxDefn.instant(CruxDataType.ROUTE_DISTANCE_NEXT_COURSE_POINT);
            case ROUTE_DISTANCE_REMAINING:
                return CruxDefn.instant(CruxDataType.ROUTE_DISTANCE_REMAINING);

            //  GPS

            case LAT:
                return CruxDefn.instant(CruxDataType.LAT);
            case LON:
                return CruxDefn.instant(CruxDataType.LON);
            case HOR_ACC_GPS:
                return CruxDefn.instant(CruxDataType.HOR_ACC_GPS);
            case HEADING_GPS:
                return CruxDefn.instant(CruxDataType.HEADING_GPS);

            //  COMPARE

            case POWER_CMP_LAP_AVG:
                // The compare constants pass a CruxDataCompareType as a second argument to
                // instant, pairing the current value with a lap or workout average.
                return CruxDefn.instant(CruxDataType.POWER, CruxDataCompareType.LAP_AVG);
            case POWER_CMP_AVG:
                return CruxDefn.instant(CruxDataType.POWER, CruxDataCompareType.WORKOUT_AVG);

            //  POWER + TORQUE

            case POWER_KICKR:
                // This is the same call as POWER_CMP_AVG above, so both constants get definitions
                // of the same shape.
                return CruxDefn.instant(CruxDataType.POWER, CruxDataCompareType.WORKOUT_AVG);

            case POWER_LAP_AVG:
                // Lap and last-lap power averages accumulate WORK_BIKE over time. POWER_LAP_MAX
                // instead takes the maximum of POWER_BIKE samples.
                return CruxDefn.overLap(CruxDataType.WORK_BIKE, CruxAvgType.ACCUM_OVER_TIME);
            case POWER_LAST_LAP_AVG:
                return CruxDefn.overPeriod(CruxDataType.WORK_BIKE, CruxAvgType.ACCUM_OVER_TIME, CruxPeriodDefn.LAST_LAP);
            case POWER_LAP_MAX:
                return CruxDefn.overLap(CruxDataType.POWER_BIKE, CruxAvgType.MAX);

            case POWER_BIKE_LR_BALANCE:
                return CruxDefn.instant(CruxDataType.POWER_BIKE_LR_BALANCE);
            case POWER_BIKE_LR_BALANCE_AVG:
                return CruxDefn.overWorkout(CruxDataType.POWER_BIKE_LR_BALANCE, CruxAvgType.AVG);
            case POWER_BIKE_LR_BALANCE_LAP_AVG:
                return CruxDefn.overLap(CruxDataType.POWER_BIKE_LR_BALANCE, CruxAvgType.AVG);
            case POWER_BIKE_LR_BALANCE_LAST_LAP_AVG:
                return CruxDefn.overPeriod(CruxDataType.POWER_BIKE_LR_BALANCE, CruxAvgType.AVG, CruxPeriodDefn.LAST_LAP);

            case POWER_BIKE_LR_BALANCE_03S:
                // The rolling balance windows keep the last workout value of their own data type
                // rather than aggregating POWER_BIKE_LR_BALANCE.
                return CruxDefn.lastWorkout(CruxDataType.POWER_BIKE_LR_BALANCE_03S);
            case POWER_BIKE_LR_BALANCE_05S:
                return CruxDefn.lastWorkout(CruxDataType.POWER_BIKE_LR_BALANCE_05S);
            case POWER_BIKE_LR_BALANCE_20S:
                return CruxDefn.lastWorkout(CruxDataType.POWER_BIKE_LR_BALANCE_20S);
            case POWER_BIKE_LR_BALANCE_30S:
                return CruxDefn.lastWorkout(CruxDataType.POWER_BIKE_LR_BALANCE_30S);

            case POWER_BIKE_PEDAL_SMOOTHNESS:
                // All four pedal-smoothness constants read the COMBINED data type.
                return CruxDefn.instant(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_COMBINED);
            case POWER_BIKE_PEDAL_SMOOTHNESS_AVG:
                return CruxDefn.overWorkout(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_COMBINED, CruxAvgType.AVG);
            case POWER_BIKE_PEDAL_SMOOTHNESS_LAP_AVG:
                return CruxDefn.overLap(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_COMBINED, CruxAvgType.AVG);
            case POWER_BIKE_PEDAL_SMOOTHNESS_LAST_LAP_AVG:
                return CruxDefn.overPeriod(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_COMBINED, CruxAvgType.AVG, CruxPeriodDefn.LAST_LAP);

            case POWER_BIKE_TORQUE_EFFECTIVENESS:
                // All four torque-effectiveness constants read only the LEFT data type.
                return CruxDefn.instant(CruxDataType.POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT);
            case POWER_BIKE_TORQUE_EFFECTIVENESS_AVG:
                return CruxDefn.overWorkout(CruxDataType.POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT, CruxAvgType.AVG);
            case POWER_BIKE_TORQUE_EFFECTIVENESS_LAP_AVG:
                return CruxDefn.overLap(CruxDataType.POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT, CruxAvgType.AVG);
            case POWER_BIKE_TORQUE_EFFECTIVENESS_LAST_LAP_AVG:
                return CruxDefn.overPeriod(CruxDataType.POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT, CruxAvgType.AVG, CruxPeriodDefn.LAST_LAP);

            case TORQUE_BIKE_03S:
                // The torque windows are instant reads, unlike the power windows below, which use
                // lastWorkout.
                return CruxDefn.instant(CruxDataType.TORQUE_BIKE_03S);
            case TORQUE_BIKE_05S:
                return CruxDefn.instant(CruxDataType.TORQUE_BIKE_05S);
            case TORQUE_BIKE_20S:
                return CruxDefn.instant(CruxDataType.TORQUE_BIKE_20S);
            case TORQUE_BIKE_30S:
                return CruxDefn.instant(CruxDataType.TORQUE_BIKE_30S);

            case POWER_03S:
                return CruxDefn.lastWorkout(CruxDataType.POWER_03S);
            case POWER_05S:
                return CruxDefn.lastWorkout(CruxDataType.POWER_05S);
            case POWER_20S:
                return CruxDefn.lastWorkout(CruxDataType.POWER_20S);
            case POWER_30S:
                return CruxDefn.lastWorkout(CruxDataType.POWER_30S);
            case POWER_60S:
                return CruxDefn.lastWorkout(CruxDataType.POWER_60S);
            case POWER_05M:
                return CruxDefn.lastWorkout(CruxDataType.POWER_05M);
            case POWER_20M:
                return CruxDefn.lastWorkout(CruxDataType.POWER_20M);
            case POWER_30M:
                return CruxDefn.lastWorkout(CruxDataType.POWER_30M);
            case POWER_60M:
                return CruxDefn.lastWorkout(CruxDataType.POWER_60M);

            case POWER_03S_MAX:
                // Each max reuses its window's data type. For example, POWER_05S_MAX is maxWorkout
                // over POWER_05S.
                return CruxDefn.maxWorkout(CruxDataType.POWER_03S);
            case POWER_05S_MAX:
                return CruxDefn.maxWorkout(CruxDataType.POWER_05S);
            case POWER_20S_MAX:
                return CruxDefn.maxWorkout(CruxDataType.POWER_20S);
            case POWER_30S_MAX:
                return CruxDefn.maxWorkout(CruxDataType.POWER_30S);
            case POWER_60S_MAX:
                return CruxDefn.maxWorkout(CruxDataType.POWER_60S);
            case POWER_05M_MAX:
                return CruxDefn.maxWorkout(CruxDataType.POWER_05M);
            case POWER_20M_MAX:
                return CruxDefn.maxWorkout(CruxDataType.POWER_20M);
            case POWER_30M_MAX:
                return CruxDefn.maxWorkout(CruxDataType.POWER_30M);
            case POWER_60M_MAX:
                return CruxDefn.maxWorkout(CruxDataType.POWER_60M);

            //  POWER + TORQUE

            case POWER_BIKE_PERCENT_FTP:
                // The current percentage uses lastWorkout, while the workout, lap and last-lap
                // forms average the same data type with AVG.
                return CruxDefn.lastWorkout(CruxDataType.POWER_BIKE_PERCENT_FTP);
            case POWER_BIKE_PERCENT_FTP_AVG:
                return CruxDefn.overWorkout(CruxDataType.POWER_BIKE_PERCENT_FTP, CruxAvgType.AVG);
            case POWER_BIKE_PERCENT_FTP_LAP:
                return CruxDefn.overLap(CruxDataType.POWER_BIKE_PERCENT_FTP, CruxAvgType.AVG);
            case POWER_BIKE_PERCENT_FTP_LAST_LAP:
                return CruxDefn.overPeriod(CruxDataType.POWER_BIKE_PERCENT_FTP, CruxAvgType.AVG, CruxPeriodDefn.LAST_LAP);
            case POWER_BIKE_03S_PERCENT_FTP:
                return CruxDefn.lastWorkout(CruxDataType.POWER_BIKE_03S_PERCENT_FTP);
            case POWER_BIKE_05S_PERCENT_FTP:
                return CruxDefn.lastWorkout(CruxDataType.POWER_BIKE_05S_PERCENT_FTP);
            case POWER_BIKE_20S_PERCENT_FTP:
                return CruxDefn.lastWorkout(CruxDataType.POWER_BIKE_20S_PERCENT_FTP);
            case POWER_BIKE_30S_PERCENT_FTP:
                return CruxDefn.lastWorkout(CruxDataType.POWER_BIKE_30S_PERCENT_FTP);

            case POWER_BIKE_NP:
                // NP keeps the LAST value in each scope (workout, lap and last lap) instead of
                // averaging.
                return CruxDefn.overWorkout(CruxDataType.POWER_BIKE_NP, CruxAvgType.LAST);
            case POWER_BIKE_NP_LAP:
                return CruxDefn.overLap(CruxDataType.POWER_BIKE_NP, CruxAvgType.LAST);
            case POWER_BIKE_NP_LAST_LAP:
                return CruxDefn.overPeriod(CruxDataType.POWER_BIKE_NP, CruxAvgType.LAST, CruxPeriodDefn.LAST_LAP);

            case POWER_TO_WEIGHT:
                return CruxDefn.instant(CruxDataType.POWER_TO_WEIGHT);
            case POWER_TO_WEIGHT_AVG:
                return CruxDefn.overWorkout(CruxDataType.POWER_TO_WEIGHT, CruxAvgType.AVG);
            case POWER_TO_WEIGHT_LAP_AVG:
                return CruxDefn.overLap(CruxDataType.POWER_TO_WEIGHT, CruxAvgType.AVG);
            case POWER_TO_WEIGHT_LAST_LAP_AVG:
                return CruxDefn.overPeriod(CruxDataType.POWER_TO_WEIGHT, CruxAvgType.AVG, CruxPeriodDefn.LAST_LAP);
            case POWER_AVG:
                // This returns a shared CruxDefn field rather than a new factory result.
                return CruxDefn.POWER_BIKE_AVG;
            case POWER_MAX:
                return CruxDefn.maxWorkout(CruxDataType.POWER_BIKE);

            //  SPEED

            case SPEED:
                return CruxDefn.instant(CruxDataType.SPEED);
            case SPEED_CMP_LAP_AVG:
                return CruxDefn.instant(CruxDataType.SPEED, CruxDataCompareType.LAP_AVG);
            case SPEED_CMP_AVG:
                return CruxDefn.instant(CruxDataType.SPEED, CruxDataCompareType.WORKOUT_AVG);
            case SPEED_LAP_AVG:
                // Speed averages accumulate DISTANCE over time rather than averaging SPEED
                // samples.
                return CruxDefn.overLap(CruxDataType.DISTANCE, CruxAvgType.ACCUM_OVER_TIME);
            case SPEED_AVG:
                return CruxDefn.overWorkout(CruxDataType.DISTANCE, CruxAvgType.ACCUM_OVER_TIME);
            case SPEED_BEST_AVG:
                // SPEED_BEST_AVG selects its lap with HIGHEST_LAP, while DURATION_ACTIVE_BEST
                // below uses LOWEST_LAP.
                return CruxDefn.overPeriod(CruxDataType.DISTANCE, CruxAvgType.ACCUM_OVER_TIME, CruxPeriodDefn.HIGHEST_LAP);
            case SPEED_LAST_LAP_AVG:
                return CruxDefn.overPeriod(CruxDataType.DISTANCE, CruxAvgType.ACCUM_OVER_TIME, CruxPeriodDefn.LAST_LAP);
            case SPEED_MAX:
                return CruxDefn.maxWorkout(CruxDataType.SPEED);
            case SPEED_LAP_MAX:
                return CruxDefn.overLap(CruxDataType.SPEED, CruxAvgType.MAX);

            case START_TIME:
                // START_TIME keeps the FIRST TIME value of the workout, whereas TIME itself is an
                // instant read.
                return CruxDefn.overWorkout(CruxDataType.TIME, CruxAvgType.FIRST);
            case TEMPERATURE:
                return CruxDefn.instant(CruxDataType.TEMPERATURE);
            case TEMPERATURE_AVG:
                return CruxDefn.overWorkout(CruxDataType.TEMPERATURE, CruxAvgType.AVG);
            case TEMPERATURE_MAX:
                return CruxDefn.maxWorkout(CruxDataType.TEMPERATURE);
            case TEMPERATURE_MIN:
                return CruxDefn.overWorkout(CruxDataType.TEMPERATURE, CruxAvgType.MIN);

            //  TIME

            case TIME:
                return CruxDefn.instant(CruxDataType.TIME);
            case DURATION_ACTIVE:
                // Like POWER_AVG, this returns a shared CruxDefn field.
                return CruxDefn.DURATION_ACTIVE;
            case DURATION_ACTIVE_BEST:
                return CruxDefn.activeTime(CruxPeriodDefn.LOWEST_LAP);
            case DURATION_ACTIVE_LAST:
                return CruxDefn.activeTime(CruxPeriodDefn.LAST_LAP);
            case DURATION_ACTIVE_LAP:
                // The current lap has its own factory, while the last and best laps pass a
                // CruxPeriodDefn to activeTime.
                return CruxDefn.activeTimeCurrentLap();

            case SEGMENT_DURATION_ACTIVE:
                return CruxDefn.segmentDurationActive();
            case SEGMENT_AHEAD_BEHIND_TIME:
                return CruxDefn.segmentAheadBehindTime();
            case SEGMENT_DURATION_TARGET:
                return CruxDefn.segmentDurationTarget();
            case SEGMENT_DISTANCE_REMAINING:
                return CruxDefn.segmentDistanceRemaining();
            case SEGMENT_DURATION_ESTIMATED:
                return CruxDefn.segmentEstimatedTimeRemaining();

            case DURATION_PAUSED:
                // Paused and total durations are accumulated over the workout, not read as instant
                // values.
                return CruxDefn.accumOverWorkout(CruxDataType.DURATION_PAUSED);
            case DURATION_TOTAL:
                return CruxDefn.accumOverWorkout(CruxDataType.DURATION_TOTAL);

            case POWER_BIKE_TSS:
                return CruxDefn.overWorkout(CruxDataType.POWER_BIKE_TSS, CruxAvgType.LAST);
            case POWER_BIKE_VI:
                return CruxDefn.overWorkout(CruxDataType.POWER_BIKE_VI, CruxAvgType.LAST);

            case VERT_SPEED:
                return CruxDefn.instant(CruxDataType.VERT_SPEED);

            case WORKOUT_TYPE:
                return CruxDefn.overWorkout(CruxDataType.WORKOUT_TYPE, CruxAvgType.LAST);

            case PLAN_TARGET_POWER:
                // The plan targets read only the *_HI data type of each target.
                return CruxDefn.instant(CruxDataType.PLAN_TARGET_POWER_HI);
            case PLAN_TARGET_CADENCE:
                return CruxDefn.instant(CruxDataType.PLAN_TARGET_CADENCE_HI);
            case PLAN_TARGET_HEARTRATE:
                return CruxDefn.instant(CruxDataType.PLAN_TARGET_HEARTRATE_HI);
            case PLAN_INTERVAL_REMAINING:
                return CruxDefn.instant(CruxDataType.PLAN_INTERVAL_DURATION_REMAINING);
            case PLAN_WORKOUT_REMAINING:
                return CruxDefn.instant(CruxDataType.PLAN_WORKOUT_DURATION_REMAINING);
            case PLAN_INTERVAL_COUNT:
                return CruxDefn.instant(CruxDataType.PLAN_INTERVAL_COUNT);

            case GAP:
                // GAP keeps the last workout value, while its average forms use AVG in each scope.
                return CruxDefn.overWorkout(CruxDataType.GAP, CruxAvgType.LAST);
            case GAP_AVG:
                return CruxDefn.overWorkout(CruxDataType.GAP, CruxAvgType.AVG);
            case GAP_LAP_AVG:
                return CruxDefn.overLap(CruxDataType.GAP, CruxAvgType.AVG);
            case GAP_LAST_LAP_AVG:
                return CruxDefn.overPeriod(CruxDataType.GAP, CruxAvgType.AVG, CruxPeriodDefn.LAST_LAP);

            case TYRE_PRESSURE:
                // TYRE_PRESSURE reads only the front tyre data type.
                return CruxDefn.instant(CruxDataType.TYRE_PRESSURE_FRONT, 40);

            case RELATIVE_EFFORT:
                return CruxDefn.overWorkout(CruxDataType.RELATIVE_EFFORT, CruxAvgType.LAST);

            case PIONEER_PM_EFFICIENCY:
                return CruxDefn.instant(CruxDataType.PIONEER_PM_EFFICIENCY);
            case PIONEER_PM_EFFICIENCY_AVG:
                return CruxDefn.overWorkout(CruxDataType.PIONEER_PM_EFFICIENCY, CruxAvgType.AVG);
            case PIONEER_PM_EFFICIENCY_LAP_AVG:
                return CruxDefn.overLap(CruxDataType.PIONEER_PM_EFFICIENCY, CruxAvgType.AVG);
        }

        // This is reached only when the switch has no case for this constant. It reports the
        // constant's name through Logger.assert_.
        Logger.assert_(name());

        // If Logger.assert_ returns, this placeholder keeps the method's non-null contract.
        // getStdDefn caches it like any other result, so later calls for the same constant get it
        // without logging again.
        return CruxDefn.instant(CruxDataType.VERT_SPEED);
    }

    @Nullable
    public static CruxDefnType fromCode(int code) {
        return CODE_LOOKUP.get(code);
    }

    /**
     * This reverse index from code to constant is filled once by the static block below and only
     * read afterwards.
     */
    @NonNull
    private static SparseArray<CruxDefnType> CODE_LOOKUP = new SparseArray<CruxDefnType>();
    static {
        // Static initializers run in textual order. VALUES, DEFNS and this field are therefore
        // initialized before the loop runs, and the loop depends on VALUES already being non-null.
        for (CruxDefnType defnType : CruxDefnType.VALUES) {
            // indexOfKey is non-negative only when the code is already present. If two constants
            // shared a code, the second would throw AssertionError here, and class initialization
            // would fail.
            if (CODE_LOOKUP.indexOfKey(defnType.code) >= 0)
                throw new AssertionError("Non unique code " + defnType.code);
            // Codes are added in declaration order, so the first constant to use a code is the one
            // checked against by every later constant.
            CODE_LOOKUP.put(defnType.code, defnType);
        }
    }

}
