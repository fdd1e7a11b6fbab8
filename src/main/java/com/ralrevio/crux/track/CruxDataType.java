/*
 * Names each recorded workout metric as an enum constant with a fixed integer code, and answers
 * questions about each metric from static tables and switch statements. The class initializer
 * builds three lookups once: a code-to-constant map that rejects duplicate codes, a two-way
 * pairing of rates with their accumulators, and a two-way grouping of generic types with their
 * source-specific variants. The query methods only read these tables afterwards. encode and decode
 * carry a constant as its code in an unsigned 16-bit field, and decoding resolves the code through
 * the same map that fromCode uses. The other methods map zone numbers to time-in-zone constants,
 * give moving-average windows, and state which average kinds and instant readings each metric
 * supports.
 */
package com.ralrevio.crux.track;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;

import java.util.EnumMap;
import java.util.Map;

/**
 * The code, not the declaration order or ordinal, is what encode writes, so constants can be
 * reordered freely. A constant's number must not change or be reused, because decode maps whatever
 * number it reads to whichever constant holds that number now. Codes run from 0 to 200 with gaps,
 * and uniqueness is checked when the class loads.
 */
public enum CruxDataType {

    /**
     * Supports only the FIRST and LAST average kinds and is also reported as an instant value.
     */
    WORKOUT_TYPE(101),

    /**
     * The three acceleration axes support no average kind at all in supportsAvgType, but
     * supportsInstant returns true for them.
     */
    ACCEL_X(85), ACCEL_Y(86), ACCEL_Z(
            87),

    /**
     * These four constants support no average kind but are reported as instant values.
     */
    KICKR_ERG(80), KICKR_LVL(81), KICKR_RES(
            82), KICKR_MODE(
            83),

    /**
     * ASCENT is the generic head of its barometric, GPS and route variants in
     * GenericSpecificLookup; all four accept only ACCUM and have no instant value.
     */
    ASCENT(29), ASCENT_BAROM(6), ASCENT_GPS(
            9), ASCENT_ROUTE(
            98),

    /**
     * Grouped and classified the same way as the ascent constants: generic DESCENT over three
     * specific variants, ACCUM only, no instant value.
     */
    DESCENT(44), DESCENT_BAROM(45), DESCENT_GPS(
            46), DESCENT_ROUTE(
            99),

    /**
     * Each cadence is a rate paired with a counter in RateAccumLookup: CADENCE with REVS,
     * CADENCE_BIKE with CRANK_REVS and CADENCE_RUN with RUN_STRIDES. CADENCE is also the generic
     * head of the other two.
     */
    CADENCE(43), CADENCE_BIKE(0), CADENCE_RUN(
            23),

    /** Generic revs (used for generic accumulations) */
    REVS(68),
    /** Crank revs */
    CRANK_REVS(35),
    /** Run step count */
    RUN_STRIDES(26),

    /** Calorie rate and accumulated calories */
    CALORIE_RATE(4), CALORIES(5),

    /**
     * The short casts widen to int when passed to the int constructor, so these two codes are
     * stored, looked up and encoded exactly like the others.
     */
    BATTERY_LOCAL((short) 48), BATTERY_REMOTE((short) 74),

    /** Generic distance */
    DISTANCE(36), DISTANCE_BIKE(1), DISTANCE_GPS(
            10), DISTANCE_RUN(
            24),

    /**
     * Durations accept only ACCUM and give no instant value; they have no rate partner in
     * RateAccumLookup. SEGMENT_DURATION_ACTIVE is the only segment constant that also accepts
     * ACCUM.
     */
    DURATION_ACTIVE(28), DURATION_PAUSED(
            41), DURATION_TOTAL(
            32),

    /** Segment active duration */
    SEGMENT_DURATION_ACTIVE(141),

    /** Duration ahead/behind the segment target time */
    SEGMENT_AHEAD_BEHIND_TIME(142),

    /** Segment planned target time */
    SEGMENT_DURATION_TARGET(143),

    /** Segment planned distance remaining */
    SEGMENT_DISTANCE_REMAINING(144),

    /** Segment estimated duration */
    SEGMENT_DURATION_ESTIMATED(145),

    /**
     * The route target and route distance constants, like the segment ahead/behind, target,
     * remaining and estimated constants, support no average kind and exist only as instant
     * readings.
     */
    ROUTE_TARGET_POWER(154),

    ROUTE_TARGET_SPEED(155),

    ROUTE_DISTANCE_NEXT_COURSE_POINT(156),

    ROUTE_DISTANCE_REMAINING(157),

    /**
     * ELEVATION is the generic head of all three variants, including ELEVATION_ROUTE. All four
     * support AVG, LAST, MAX and MIN and instant readings.
     */
    ELEVATION(37), ELEVATION_BAROM(7), ELEVATION_GPS(
            11), ELEVATION_ROUTE(
            96),

    PRESSURE_BAROM(84),

    /**
     * GRADE groups its three variants in the same way and has the same average and instant support
     * as elevation.
     */
    GRADE(38), GRADE_BAROM(8), GRADE_GPS(
            12), GRADE_ROUTE(
            97),

    /**
     * Coordinates support only FIRST and LAST, so start and end positions can be asked for but no
     * AVG, MIN or MAX. They are instant values.
     */
    LAT(88), LAT_GPS(13), LAT_ROUTE(
            92),

    LON(89), LON_GPS(14), LON_ROUTE(
            93),

    HOR_ACC(90), HOR_ACC_GPS(
            33), HOR_ACC_ROUTE(
            94),

    /**
     * Headings support only LAST and are not instant values, unlike the coordinate groups beside
     * them.
     */
    HEADING(91), HEADING_GPS(47), HEADING_ROUTE(
            95),

    /**
     * Accumulator of HEARTRATE in RateAccumLookup; it accepts ACCUM and ACCUM_OVER_TIME.
     */
    HEART_BEATS(16),

    /**
     * HEARTRATE_PERC has no accumulator partner, but it supports the same four average kinds as
     * HEARTRATE.
     */
    HEARTRATE(17), HEARTRATE_PERC(59),

    /**
     * Lap and interval indexes support only LAST and are never instant values.
     */
    LAP_INDEX(30),

    INTERVAL_INDEX(49),

    /** Moving Average Ground Contact Time (ms) */
    MA_GCT_MS(18),

    /** Moving Average Smoothness */
    MA_SMOOTHNESS(19),

    /** Moving Average Smoothness X */
    MA_SMOOTHNESS_X(169),

    /** Moving Average Smoothness Y */
    MA_SMOOTHNESS_Y(170),

    /** Moving Average Smoothness Z */
    MA_SMOOTHNESS_Z(171),

    /** Moving Average Vertical Oscillation (cm) */
    MA_VERT_OCS_CM(20),

    NIKE_FUEL(21), NIKE_FUEL_RATE(22),

    /**
     * TIME accepts FIRST and LAST and is an instant value.
     */
    TIME(42),

    /** Generic power */
    POWER(66), POWER_BIKE(
            2), POWER_03S(124), POWER_05S(
            125), POWER_20S(126), POWER_30S(
            127), POWER_60S(128), POWER_05M(
            129), POWER_20M(130), POWER_30M(
            131), POWER_60M(
            132),

    /** Generic work */
    WORK(67), WORK_BIKE(40),

    /**
     * The pedal smoothness and torque effectiveness constants support AVG, LAST, MAX and MIN and
     * are instant values. None has an accumulator partner.
     */
    POWER_BIKE_PEDAL_SMOOTHNESS_COMBINED(163),

    POWER_BIKE_PEDAL_SMOOTHNESS_LEFT(164),

    POWER_BIKE_PEDAL_SMOOTHNESS_RIGHT(165),

    POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT(166),

    POWER_BIKE_TORQUE_EFFECTIVENESS_RIGHT(167),

    /**
     * The suffixed balance variants are windowed moving averages: getMaPeriodMs gives 3000, 5000,
     * 20000 and 30000 ms, and supportsAvgType admits only MAX and MIN for them.
     */
    POWER_BIKE_LR_BALANCE(75), POWER_BIKE_LR_BALANCE_03S(
            133), POWER_BIKE_LR_BALANCE_05S(
            134), POWER_BIKE_LR_BALANCE_20S(
            135), POWER_BIKE_LR_BALANCE_30S(
            136),

    /**
     * The per-side power values and percentages support AVG, LAST, MAX and MIN and are instant
     * values.
     */
    POWER_BIKE_LEFT_PERC(76), POWER_BIKE_RIGHT_PERC(
            77), POWER_BIKE_LEFT(
            78), POWER_BIKE_RIGHT(
            79),

    /**
     * Supports AVG, LAST, MAX and MIN and is an instant value, with no rate or generic link.
     */
    POWER_TO_WEIGHT(65),

    /**
     * NP, IF, TSS and VI, together with RELATIVE_EFFORT, accept only LAST and are never instant
     * values.
     */
    POWER_BIKE_NP(69),

    POWER_BIKE_IF(70),

    POWER_BIKE_TSS(71),

    POWER_BIKE_VI(192),

    /** Percent of a given FTP */
    POWER_BIKE_PERCENT_FTP(158), POWER_BIKE_03S_PERCENT_FTP(
            159), POWER_BIKE_05S_PERCENT_FTP(
            160), POWER_BIKE_20S_PERCENT_FTP(
            161), POWER_BIKE_30S_PERCENT_FTP(
            162),

    /**
     * The torque variants with time suffixes use the same 3, 5, 20 and 30 second windows as the
     * balance variants, and are limited to MAX and MIN.
     */
    TORQUE_BIKE(104), TORQUE_BIKE_03S(
            137), TORQUE_BIKE_05S(
            138), TORQUE_BIKE_20S(
            139), TORQUE_BIKE_30S(140),

    /** Generic speed */
    SPEED(39), SPEED_BIKE(3), SPEED_GPS(
            15), SPEED_RUN(
            25),

    /**
     * Supports the rate average kinds and is an instant value, but has no accumulator or generic
     * link.
     */
    GAP(194),

    /**
     * Gear indexes and counts accept only LAST and are not instant values.
     */
    GEAR_INDEX_FRONT(108), GEAR_COUNT_FRONT(
            110), GEAR_INDEX_REAR(
            111), GEAR_COUNT_REAR(112),

    /**
     * Supports AVG, LAST, MAX and MIN and is an instant value.
     */
    TEMPERATURE(27),

    HEMOGLOBIN_TOTAL_CONCENTRATION(105),
    HEMOGLOBIN_SATURATED_PERCENT(106),

    /**
     * getHrZone maps zero-based zones 0..4 onto TIZ_HR1..TIZ_HR5, and getBbZone maps 0..1 onto
     * BURN and BURST. All accept only ACCUM.
     */
    TIZ_HR1(50), TIZ_HR2(51), TIZ_HR3(
            52), TIZ_HR4(53), TIZ_HR5(
            54), TIZ_HR_BURN(
            55), TIZ_HR_BURST(56),

    /**
     * getPwrZone maps zero-based zones 0..7 onto TIZ_PWR1..TIZ_PWR8. These accumulate only and are
     * not instant values.
     */
    TIZ_PWR1(146), TIZ_PWR2(147), TIZ_PWR3(
            148), TIZ_PWR4(149), TIZ_PWR5(
            150), TIZ_PWR6(151), TIZ_PWR7(
            152), TIZ_PWR8(153),

    /**
     * Current-zone values support only LAST and have no instant value.
     */
    HEARTRATE_ZONE(57), BB_ZONE(58), PWR_ZONE(
            72), SPD_ZONE(
            73),

    /**
     * Vertical speeds support no average kind but are instant values; VERT_SPEED is the generic
     * head of the other three.
     */
    VERT_SPEED(62), VERT_SPEED_GPS(63), VERT_SPEED_BAROM(
            64), VERT_SPEED_ROUTE(
            100),

    /**
     * The plan target, duration, distance, index and count constants down to PLAN_INTERVAL_COUNT
     * support no average kind and are all instant values.
     */
    PLAN_TARGET_POWER_LO(172),

    PLAN_TARGET_POWER_HI(173),

    PLAN_TARGET_CADENCE_LO(174),

    PLAN_TARGET_CADENCE_HI(175),

    PLAN_TARGET_HEARTRATE_LO(176),

    PLAN_TARGET_HEARTRATE_HI(177),

    PLAN_INTERVAL_DURATION_REMAINING(178),

    PLAN_INTERVAL_DURATION(182),

    PLAN_INTERVAL_DISTANCE_REMAINING(183),

    PLAN_INTERVAL_DISTANCE(184),

    PLAN_WORKOUT_DURATION_REMAINING(179),

    PLAN_WORKOUT_DURATION(185),

    PLAN_WORKOUT_DISTANCE(186),

    PLAN_WORKOUT_DISTANCE_REMAINING(187),

    PLAN_INTERVAL_INDEX(180),

    PLAN_INTERVAL_COUNT(181),

    /** Tyre pressure front */
    TYRE_PRESSURE_FRONT(195),

    /** Tyre pressure rear */
    TYRE_PRESSURE_REAR(196),

    /** Front tyre pressure ok */
    TYRE_PRESSURE_FRONT_OK(197),

    /** Rear tyre pressure ok */
    TYRE_PRESSURE_REAR_OK(198),

    RELATIVE_EFFORT(199),

    /**
     * The semicolon ends the constant list. Any constant added above it must also be placed in the
     * switches of supportsAvgType and supportsInstant, or it reaches their default branches.
     */
    PIONEER_PM_EFFICIENCY(200);

    /**
     * values() returns a new array on every call; this array is built once so callers such as the
     * static initializer can iterate without allocating.
     */
    @NonNull
    public static final CruxDataType[] VALUES = CruxDataType.values();

    // ----------------------------------------------------------------------------------------
    // CODE LOOKUP
    // ----------------------------------------------------------------------------------------

    @NonNull
    private static final SparseArray<CruxDataType> CODE_LOOKUP;

    /**
     * Built once in the static block and read by isRate, isAccum, getRateType and getAccumType.
     */
    @NonNull
    private static final RateAccumLookup RATE_ACCUM_LOOKUP;

    /**
     * Built once in the static block and read by isGeneric, getSpecificTypes and getGenericType.
     */
    private static final GenericSpecificLookup GENERIC_SPECIFIC_LOOKUP;

    static {
        // The static block runs after all constants and VALUES exist, so the lookups can safely
        // refer to every constant.
        CODE_LOOKUP = new SparseArray<CruxDataType>();
        // Each code is checked before insertion. A repeated code throws AssertionError during
        // class initialization, which makes the whole enum unusable rather than letting one
        // constant silently shadow another.
        for (CruxDataType value : VALUES)
            if (CODE_LOOKUP.get(value.code) != null) throw new AssertionError("Non unique code "
                    + value.code);
            else CODE_LOOKUP.put(value.code, value);

        // Both lookup constructors fill their EnumMaps immediately, so the tables are complete
        // before any instance method can read them.
        RATE_ACCUM_LOOKUP = new RateAccumLookup();
        GENERIC_SPECIFIC_LOOKUP = new GenericSpecificLookup();
    }

    // ----------------------------------------------------------------------------------------
    // ENCODING
    // ----------------------------------------------------------------------------------------

    public void encode(@NonNull Encoder encoder) {
        // Codes top out at 200, well within the 0..65535 range of an unsigned 16-bit field.
        encoder.uint16(code);
    }

    /**
     * Reverses encode by reading the same 16-bit field and resolving it through CODE_LOOKUP.
     */
    public static CruxDataType decode(@NonNull Decoder decoder) throws Decoder.EnumDecodingError {
        final int code = decoder.uint16();
        final CruxDataType result = fromCode(code);
        // A code with no constant, for example 300, fails loudly with EnumDecodingError instead of
        // returning null, so decode never yields null.
        if (result == null) throw new Decoder.EnumDecodingError("CruxDataType", code);
        return result;
    }

    /**
     * @return null if not a CruxDataType code.
     */
    @Nullable
    public static CruxDataType fromCode(int aDataType) {
        // SparseArray.get returns null for an absent key. For example, 39 gives SPEED, 0 gives
        // CADENCE_BIKE, and 300 gives null.
        return CODE_LOOKUP.get(aDataType);
    }

    /**
     * Zone numbers are zero-based: 0 gives TIZ_HR1 and 4 gives TIZ_HR5.
     */
    public static @NonNull CruxDataType getHrZone(int zoneNumber) {
        switch (zoneNumber) {
        case 0:
            return CruxDataType.TIZ_HR1;
        case 1:
            return CruxDataType.TIZ_HR2;
        case 2:
            return CruxDataType.TIZ_HR3;
        case 3:
            return CruxDataType.TIZ_HR4;
        case 4:
            return CruxDataType.TIZ_HR5;
        default:
            // An out-of-range number such as 5 or -1 is passed to Logger.assert_ as text. If that
            // call returns, TIZ_HR1 is returned so the result is still non-null.
            Logger.assert_("" + zoneNumber);
            return CruxDataType.TIZ_HR1;
        }
    }

    public static @NonNull CruxDataType getBbZone(int zoneNumber) {
        switch (zoneNumber) {
        case 0:
            return CruxDataType.TIZ_HR_BURN;
        case 1:
            return CruxDataType.TIZ_HR_BURST;
        default:
            // Only 0 and 1 are valid. Other numbers are handed to Logger.assert_, and if that
            // returns, TIZ_HR_BURN is used.
            Logger.assert_("" + zoneNumber);
            return CruxDataType.TIZ_HR_BURN;
        }
    }

    /**
     * Eight zero-based power zones, so 7 gives TIZ_PWR8.
     */
    public static @NonNull CruxDataType getPwrZone(int zoneNumber) {
        switch (zoneNumber) {
        case 0:
            return CruxDataType.TIZ_PWR1;
        case 1:
            return CruxDataType.TIZ_PWR2;
        case 2:
            return CruxDataType.TIZ_PWR3;
        case 3:
            return CruxDataType.TIZ_PWR4;
        case 4:
            return CruxDataType.TIZ_PWR5;
        case 5:
            return CruxDataType.TIZ_PWR6;
        case 6:
            return CruxDataType.TIZ_PWR7;
        case 7:
            return CruxDataType.TIZ_PWR8;
        default:
            // Numbers outside 0..7 are handed to Logger.assert_, and if that returns, TIZ_PWR1 is
            // used.
            Logger.assert_("" + zoneNumber);
            return CruxDataType.TIZ_PWR1;
        }
    }

    // ----------------------------------------------------------------------------------------

    private final int code;

    /**
     * This is the only assignment of code. It is final, and the static block relies on it being
     * set for every constant before lookup building starts.
     */
    CruxDataType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public boolean isCadence() {
        switch (this) {
        case CADENCE:
        case CADENCE_BIKE:
        case CADENCE_RUN:
            return true;
        default:
            return false;
        }
    }

    public boolean isSpeed() {
        switch (this) {
        case SPEED:
        case SPEED_BIKE:
        case SPEED_GPS:
        case SPEED_RUN:
            return true;
        default:
            return false;
        }
    }

    /**
     * Only these three constants count. The windowed averages such as POWER_03S and the per-side
     * values return false.
     */
    public boolean isPower() {
        switch (this) {
        case POWER:
        case POWER_BIKE:
        case POWER_BIKE_PERCENT_FTP:
            return true;
        default:
            return false;
        }
    }

    /**
     * These are exactly the accumulator partners of the three cadence rates in RateAccumLookup.
     */
    public boolean isRevs() {
        switch (this) {
        case REVS:
        case CRANK_REVS:
        case RUN_STRIDES:
            return true;
        default:
            return false;
        }
    }

    public boolean isElevation() {
        switch (this) {
        case ELEVATION:
        case ELEVATION_BAROM:
        case ELEVATION_GPS:
            return true;
        default:
            return false;
        }
    }

    /**
     * These are the accumulator partners of POWER and POWER_BIKE.
     */
    public boolean isWork() {
        switch (this) {
        case WORK:
        case WORK_BIKE:
            return true;
        default:
            return false;
        }
    }

    /**
     * True only for the 15 constants passed first to GenericSpecificLookup.add, such as SPEED,
     * REVS or HEADING.
     */
    public boolean isGeneric() {
        return GENERIC_SPECIFIC_LOOKUP.genericToSpecific.containsKey(this);
    }

    /**
     * @return e.g. SPEED_BIKE, SPEED_GPS and SPEED_RUN for SPEED
     */
    @Nullable
    public CruxDataType[] getSpecificTypes() {
        // Returns the varargs array stored by add itself, not a copy, so writing into the result
        // would change what every later caller sees. For non-generic types it returns null.
        return GENERIC_SPECIFIC_LOOKUP.genericToSpecific.get(this);
    }

    /**
     * @return e.g. SPEED for SPEED_BIKE
     */
    @Nullable
    public CruxDataType getGenericType() {
        // Every specific type was registered under exactly one generic, so the answer is unique.
        // For example, SPEED_GPS gives SPEED, while SPEED itself gives null because it is not a
        // specific type.
        return GENERIC_SPECIFIC_LOOKUP.specificToGeneric.get(this);
    }

    /**
     * True for the 12 rate constants registered in RateAccumLookup, for example HEARTRATE, but
     * false for HEARTRATE_PERC.
     */
    public boolean isRate() {
        return RATE_ACCUM_LOOKUP.rateToAccum.containsKey(this);
    }

    /**
     * @return the rate iff this is an accumulator.
     */
    @Nullable
    public CruxDataType getRateType() {
        // For example, DISTANCE_GPS gives SPEED_GPS and CALORIES gives CALORIE_RATE; a rate such
        // as SPEED gives null.
        return RATE_ACCUM_LOOKUP.accumToRate.get(this);
    }

    public boolean isAccum() {
        return RATE_ACCUM_LOOKUP.accumToRate.containsKey(this);
    }

    /**
     * @return the accumulator iff this is a rate.
     */
    @Nullable
    public CruxDataType getAccumType() {
        // For example, HEARTRATE gives HEART_BEATS; an accumulator such as WORK gives null.
        return RATE_ACCUM_LOOKUP.rateToAccum.get(this);
    }

    /**
     * @return the moving average period in ms.
     */
    public int getMaPeriodMs() {
        // Periods are computed as seconds or minutes times 1000. POWER_05M is 5 * 60 * 1000 =
        // 300000, and the largest, POWER_60M, is 3600000, which fits in an int.
        switch (this) {
        case POWER_03S:
        case POWER_BIKE_LR_BALANCE_03S:
        case TORQUE_BIKE_03S:
            return 3 * 1000;

        case POWER_05S:
        case POWER_BIKE_LR_BALANCE_05S:
        case TORQUE_BIKE_05S:
            return 5 * 1000;

        case POWER_20S:
        case POWER_BIKE_LR_BALANCE_20S:
        case TORQUE_BIKE_20S:
            return 20 * 1000;

        case POWER_30S:
        case POWER_BIKE_LR_BALANCE_30S:
        case TORQUE_BIKE_30S:
            return 30 * 1000;

        case POWER_60S:
            return 60 * 1000;

        case POWER_05M:
            return 5 * 60 * 1000;

        case POWER_20M:
            return 20 * 60 * 1000;

        case POWER_30M:
            return 30 * 60 * 1000;

        case POWER_60M:
            return 60 * 60 * 1000;

        default:
            // -1 marks types without a window, so callers must test for a negative result before
            // using it as a duration.
            return -1;
        }
    }

    /**
     * @return true iff this type supports calculating this average type.
     */
    public boolean supportsAvgType(@NonNull CruxAvgType aCruxAvgType) {
        // Answers by grouping constants into families and then switching on the requested kind.
        // The answer depends only on the pair of values, never on recorded data.
        switch (this) {
        case POWER_03S:
        case POWER_BIKE_LR_BALANCE_03S:
        case TORQUE_BIKE_03S:
        case POWER_05S:
        case POWER_BIKE_LR_BALANCE_05S:
        case TORQUE_BIKE_05S:
        case POWER_20S:
        case POWER_BIKE_LR_BALANCE_20S:
        case TORQUE_BIKE_20S:
        case POWER_30S:
        case POWER_BIKE_LR_BALANCE_30S:
        case TORQUE_BIKE_30S:
        case POWER_60S:
        case POWER_05M:
        case POWER_20M:
        case POWER_30M:
        case POWER_60M:
            // moving averages only support their extremes
            switch (aCruxAvgType) {
            // Windowed averages admit only extremes. For example, POWER_20S with MAX is true,
            // while with AVG or LAST it is false.
            case MAX:
            case MIN:
                return true;
            default:
                return false;
            }

        case ACCEL_X:
        case ACCEL_Y:
        case ACCEL_Z:
            return false;

        case SPEED:
        case SPEED_BIKE:
        case SPEED_GPS:
        case SPEED_RUN:
        case GAP:
        case TORQUE_BIKE:
        case CADENCE:
        case CADENCE_BIKE:
        case CADENCE_RUN:
        case POWER:
        case POWER_BIKE:
        case POWER_TO_WEIGHT:
        case POWER_BIKE_LR_BALANCE:
        case POWER_BIKE_LEFT:
        case POWER_BIKE_LEFT_PERC:
        case POWER_BIKE_RIGHT:
        case POWER_BIKE_RIGHT_PERC:
        case POWER_BIKE_PEDAL_SMOOTHNESS_COMBINED:
        case POWER_BIKE_PEDAL_SMOOTHNESS_LEFT:
        case POWER_BIKE_PEDAL_SMOOTHNESS_RIGHT:
        case POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT:
        case POWER_BIKE_TORQUE_EFFECTIVENESS_RIGHT:
        case CALORIE_RATE:
        case HEARTRATE_PERC:
        case HEARTRATE:
        case NIKE_FUEL_RATE:
        case POWER_BIKE_PERCENT_FTP:
        case POWER_BIKE_03S_PERCENT_FTP:
        case POWER_BIKE_05S_PERCENT_FTP:
        case POWER_BIKE_20S_PERCENT_FTP:
        case POWER_BIKE_30S_PERCENT_FTP:
            // Rate-like metrics allow AVG, LAST, MAX and MIN, but not ACCUM or FIRST.
            switch (aCruxAvgType) {
            case AVG:
            case LAST:
            case MAX:
            case MIN:
                return true;
            default:
                return false;
            }

        case ELEVATION:
        case ELEVATION_BAROM:
        case ELEVATION_GPS:
        case ELEVATION_ROUTE:
        case HOR_ACC:
        case HOR_ACC_GPS:
        case HOR_ACC_ROUTE:
        case GRADE:
        case GRADE_BAROM:
        case GRADE_GPS:
        case GRADE_ROUTE:
        case PRESSURE_BAROM:
        case MA_GCT_MS:
        case MA_SMOOTHNESS:
        case MA_SMOOTHNESS_X:
        case MA_SMOOTHNESS_Y:
        case MA_SMOOTHNESS_Z:
        case MA_VERT_OCS_CM:
        case TEMPERATURE:
        case HEMOGLOBIN_TOTAL_CONCENTRATION:
        case HEMOGLOBIN_SATURATED_PERCENT:
        case PIONEER_PM_EFFICIENCY:
        case TYRE_PRESSURE_FRONT:
        case TYRE_PRESSURE_REAR:
            switch (aCruxAvgType) {
            case AVG:
            case LAST:
            case MAX:
            case MIN:
                return true;
            default:
                return false;
            }

        // Ascent and descent totals allow only ACCUM.
        case ASCENT:
        case ASCENT_BAROM:
        case ASCENT_GPS:
        case ASCENT_ROUTE:
        case DESCENT:
        case DESCENT_BAROM:
        case DESCENT_GPS:
        case DESCENT_ROUTE:
            switch (aCruxAvgType) {
            case ACCUM:
                return true;
            default:
                return false;
            }

        case DURATION_ACTIVE:
        case DURATION_PAUSED:
        case DURATION_TOTAL:
        case SEGMENT_DURATION_ACTIVE:
            switch (aCruxAvgType) {
            case ACCUM:
                return true;
            default:
                return false;
            }

        case SEGMENT_AHEAD_BEHIND_TIME:
        case SEGMENT_DURATION_TARGET:
        case SEGMENT_DISTANCE_REMAINING:
        case SEGMENT_DURATION_ESTIMATED:
            return false;

        case ROUTE_TARGET_POWER:
        case ROUTE_TARGET_SPEED:
            return false;

        case ROUTE_DISTANCE_NEXT_COURSE_POINT:
        case ROUTE_DISTANCE_REMAINING:
            return false;

        // Gear values answer true only for LAST.
        case GEAR_COUNT_FRONT:
        case GEAR_COUNT_REAR:
        case GEAR_INDEX_FRONT:
        case GEAR_INDEX_REAR:
            return aCruxAvgType == CruxAvgType.LAST;

        case DISTANCE:
        case DISTANCE_BIKE:
        case DISTANCE_GPS:
        case DISTANCE_RUN:
        case WORK:
        case WORK_BIKE:
        case CALORIES:
        case HEART_BEATS:
        case NIKE_FUEL:
        case CRANK_REVS:
        case RUN_STRIDES:
        case REVS:
            // Counters allow both ACCUM and ACCUM_OVER_TIME and nothing else; this covers every
            // accumulator in RateAccumLookup.
            switch (aCruxAvgType) {
            case ACCUM:
            case ACCUM_OVER_TIME:
                return true;
            default:
                return false;
            }

        case HEARTRATE_ZONE:
        case BB_ZONE:
        case PWR_ZONE:
        case SPD_ZONE:
        case BATTERY_LOCAL:
        case BATTERY_REMOTE:
        case LAP_INDEX:
        case TYRE_PRESSURE_FRONT_OK:
        case TYRE_PRESSURE_REAR_OK:
        case INTERVAL_INDEX:
        case HEADING:
        case HEADING_GPS:
        case HEADING_ROUTE:
            // State values such as zones, battery, indexes and headings keep only their latest
            // reading, so LAST is the only kind allowed.
            switch (aCruxAvgType) {
            case LAST:
                return true;
            default:
                return false;
            }

        case TIZ_HR1:
        case TIZ_HR2:
        case TIZ_HR3:
        case TIZ_HR4:
        case TIZ_HR5:
        case TIZ_HR_BURN:
        case TIZ_HR_BURST:
        case TIZ_PWR1:
        case TIZ_PWR2:
        case TIZ_PWR3:
        case TIZ_PWR4:
        case TIZ_PWR5:
        case TIZ_PWR6:
        case TIZ_PWR7:
        case TIZ_PWR8:
            // Time-in-zone counters accumulate only.
            switch (aCruxAvgType) {
            case ACCUM:
                return true;
            default:
                return false;
            }

        case TIME:
            switch (aCruxAvgType) {
            case FIRST:
            case LAST:
                return true;
            default:
                return false;
            }

        case WORKOUT_TYPE:
            switch (aCruxAvgType) {
            case FIRST:
            case LAST:
                return true;
            default:
                return false;
            }

        case LAT:
        case LAT_GPS:
        case LAT_ROUTE:
        case LON:
        case LON_GPS:
        case LON_ROUTE:
            // Positions allow only their first and last values.
            switch (aCruxAvgType) {
            case FIRST:
            case LAST:
                return true;
            default:
                return false;
            }

        case VERT_SPEED_BAROM:
        case VERT_SPEED:
        case VERT_SPEED_GPS:
        case VERT_SPEED_ROUTE:
            return false;
        case POWER_BIKE_NP:
        case POWER_BIKE_IF:
        case POWER_BIKE_TSS:
        case POWER_BIKE_VI:
        case RELATIVE_EFFORT:
            // These whole-workout metrics answer true only for LAST.
            return aCruxAvgType == CruxAvgType.LAST;

        case KICKR_MODE:
        case KICKR_ERG:
        case KICKR_LVL:
        case KICKR_RES:
        case PLAN_INTERVAL_DURATION_REMAINING:
        case PLAN_TARGET_CADENCE_HI:
        case PLAN_TARGET_CADENCE_LO:
        case PLAN_TARGET_HEARTRATE_HI:
        case PLAN_TARGET_HEARTRATE_LO:
        case PLAN_TARGET_POWER_HI:
        case PLAN_TARGET_POWER_LO:
        case PLAN_INTERVAL_COUNT:
        case PLAN_INTERVAL_INDEX:
        case PLAN_WORKOUT_DURATION_REMAINING:
        case PLAN_WORKOUT_DURATION:
        case PLAN_INTERVAL_DURATION:
        case PLAN_INTERVAL_DISTANCE_REMAINING:
        case PLAN_INTERVAL_DISTANCE:
        case PLAN_WORKOUT_DISTANCE:
        case PLAN_WORKOUT_DISTANCE_REMAINING:
            // The plan constants and the four trainer constants accept no average kind.
            return false;

        default:
            // This branch is reached only by a constant missing from every case above. The
            // constant's name goes to Logger.assert_ and the answer is false.
            Logger.assert_(name());
            return false;
        }
    }

    /**
     * True for metrics that carry a current reading, and false for totals, zone counters, indexes,
     * headings and gear values. As in supportsAvgType, the switch is kept separate from the other
     * tables.
     */
    public boolean supportsInstant() {
        switch (this) {
        case ACCEL_X:
        case ACCEL_Y:
        case ACCEL_Z:
        case SEGMENT_AHEAD_BEHIND_TIME:
        case SEGMENT_DURATION_ACTIVE:
        case SEGMENT_DURATION_TARGET:
        case SEGMENT_DISTANCE_REMAINING:
        case SEGMENT_DURATION_ESTIMATED:
        case ROUTE_TARGET_POWER:
        case ROUTE_TARGET_SPEED:
        case ROUTE_DISTANCE_NEXT_COURSE_POINT:
        case ROUTE_DISTANCE_REMAINING:
        case SPEED:
        case SPEED_BIKE:
        case SPEED_GPS:
        case SPEED_RUN:
        case GAP:
        case TORQUE_BIKE:
        case CADENCE:
        case CADENCE_BIKE:
        case CADENCE_RUN:
        case HEARTRATE:
        case HEARTRATE_PERC:
        case POWER:
        case POWER_BIKE:
        case POWER_BIKE_PEDAL_SMOOTHNESS_COMBINED:
        case POWER_BIKE_PEDAL_SMOOTHNESS_LEFT:
        case POWER_BIKE_PEDAL_SMOOTHNESS_RIGHT:
        case POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT:
        case POWER_BIKE_TORQUE_EFFECTIVENESS_RIGHT:
        case POWER_BIKE_LR_BALANCE:
        case POWER_BIKE_LR_BALANCE_03S:
        case POWER_BIKE_LR_BALANCE_05S:
        case POWER_BIKE_LR_BALANCE_20S:
        case POWER_BIKE_LR_BALANCE_30S:
        case POWER_BIKE_PERCENT_FTP:
        case POWER_BIKE_03S_PERCENT_FTP:
        case POWER_BIKE_05S_PERCENT_FTP:
        case POWER_BIKE_20S_PERCENT_FTP:
        case POWER_BIKE_30S_PERCENT_FTP:
        case POWER_BIKE_LEFT:
        case POWER_BIKE_LEFT_PERC:
        case POWER_BIKE_RIGHT:
        case POWER_BIKE_RIGHT_PERC:
        case POWER_TO_WEIGHT:
        case POWER_03S:
        case POWER_05S:
        case POWER_20S:
        case POWER_30S:
        case POWER_60S:
        case POWER_05M:
        case POWER_20M:
        case POWER_30M:
        case POWER_60M:
        case TORQUE_BIKE_03S:
        case TORQUE_BIKE_05S:
        case TORQUE_BIKE_20S:
        case TORQUE_BIKE_30S:
        case NIKE_FUEL_RATE:
        case TYRE_PRESSURE_FRONT_OK:
        case TYRE_PRESSURE_REAR_OK:
        case TYRE_PRESSURE_FRONT:
        case TYRE_PRESSURE_REAR:
        case HEMOGLOBIN_TOTAL_CONCENTRATION:
        case HEMOGLOBIN_SATURATED_PERCENT:
            return true;

        case PIONEER_PM_EFFICIENCY:
            return true;

        case CALORIE_RATE:
            return true;

        case KICKR_MODE:
        case KICKR_ERG:
        case KICKR_LVL:
        case KICKR_RES:
            return true;

        case VERT_SPEED:
        case VERT_SPEED_BAROM:
        case VERT_SPEED_GPS:
        case VERT_SPEED_ROUTE:
            return true;

        case ELEVATION:
        case ELEVATION_BAROM:
        case ELEVATION_GPS:
        case ELEVATION_ROUTE:
        case HOR_ACC:
        case HOR_ACC_GPS:
        case HOR_ACC_ROUTE:
        case GRADE:
        case GRADE_BAROM:
        case GRADE_GPS:
        case GRADE_ROUTE:
        case MA_GCT_MS:
        case MA_SMOOTHNESS:
        case MA_SMOOTHNESS_X:
        case MA_SMOOTHNESS_Y:
        case MA_SMOOTHNESS_Z:
        case MA_VERT_OCS_CM:
        case TEMPERATURE:
        case PRESSURE_BAROM:
        case PLAN_INTERVAL_DURATION_REMAINING:
        case PLAN_TARGET_CADENCE_HI:
        case PLAN_TARGET_CADENCE_LO:
        case PLAN_TARGET_HEARTRATE_HI:
        case PLAN_TARGET_HEARTRATE_LO:
        case PLAN_TARGET_POWER_HI:
        case PLAN_TARGET_POWER_LO:
        case PLAN_INTERVAL_COUNT:
        case PLAN_INTERVAL_INDEX:
        case PLAN_WORKOUT_DURATION_REMAINING:
        case PLAN_WORKOUT_DURATION:
        case PLAN_INTERVAL_DURATION:
        case PLAN_INTERVAL_DISTANCE_REMAINING:
        case PLAN_INTERVAL_DISTANCE:
        case PLAN_WORKOUT_DISTANCE:
        case PLAN_WORKOUT_DISTANCE_REMAINING:
            return true;

        // Accumulated totals and whole-workout derived metrics have no instant reading.
        case ASCENT:
        case ASCENT_BAROM:
        case ASCENT_GPS:
        case ASCENT_ROUTE:
        case DESCENT:
        case DESCENT_BAROM:
        case DESCENT_GPS:
        case DESCENT_ROUTE:
        case DISTANCE:
        case DISTANCE_BIKE:
        case DISTANCE_GPS:
        case DISTANCE_RUN:
        case WORK:
        case WORK_BIKE:
        case CALORIES:
        case HEART_BEATS:
        case NIKE_FUEL:
        case POWER_BIKE_NP:
        case POWER_BIKE_IF:
        case POWER_BIKE_TSS:
        case RELATIVE_EFFORT:
        case POWER_BIKE_VI:
        case CRANK_REVS:
        case RUN_STRIDES:
        case REVS:
            return false;

        case HEARTRATE_ZONE:
        case BB_ZONE:
        case PWR_ZONE:
        case SPD_ZONE:
        case BATTERY_LOCAL:
        case BATTERY_REMOTE:
        case GEAR_COUNT_FRONT:
        case GEAR_COUNT_REAR:
        case GEAR_INDEX_FRONT:
        case GEAR_INDEX_REAR:
        case HEADING:
        case HEADING_GPS:
        case HEADING_ROUTE:
            return false;

        case TIZ_HR1:
        case TIZ_HR2:
        case TIZ_HR3:
        case TIZ_HR4:
        case TIZ_HR5:
        case TIZ_HR_BURN:
        case TIZ_HR_BURST:
        case TIZ_PWR1:
        case TIZ_PWR2:
        case TIZ_PWR3:
        case TIZ_PWR4:
        case TIZ_PWR5:
        case TIZ_PWR6:
        case TIZ_PWR7:
        case TIZ_PWR8:
            return false;

        case LAP_INDEX:
        case INTERVAL_INDEX:
            return false;

        // WORKOUT_TYPE, positions and TIME are instant values, even though they support only FIRST
        // and LAST averages.
        case WORKOUT_TYPE:
            return true;

        case LAT:
        case LAT_GPS:
        case LAT_ROUTE:
        case LON:
        case LON_GPS:
        case LON_ROUTE:
            return true;

        case DURATION_ACTIVE:
        case DURATION_PAUSED:
        case DURATION_TOTAL:
            return false;

        case TIME:
            return true;

        default:
            // An unlisted constant is passed to Logger.assert_ and treated as having no instant
            // value.
            Logger.assert_(this);
            return false;
        }
    }

    // --------------------------------------------------------------------------------
    // RATE_ACCUM_LOOKUP
    // --------------------------------------------------------------------------------

    private static class RateAccumLookup {

        /**
         * EnumMap keys are ordered by ordinal and cannot be null, and each rate maps to exactly
         * one accumulator.
         */
        @NonNull
        final Map<CruxDataType, CruxDataType> rateToAccum = new EnumMap<CruxDataType, CruxDataType>(
                CruxDataType.class);

        /**
         * This is the reverse of rateToAccum, filled by the same add call so the two maps stay
         * mirror images.
         */
        @NonNull
        final Map<CruxDataType, CruxDataType> accumToRate = new EnumMap<CruxDataType, CruxDataType>(
                CruxDataType.class);

        /**
         * Twelve pairs in all. Each generic rate is paired with the generic accumulator, and each
         * specific rate with the accumulator of the same source, such as SPEED_BIKE with
         * DISTANCE_BIKE.
         */
        RateAccumLookup() {
            add(CADENCE, REVS);
            add(CADENCE_BIKE, CRANK_REVS);
            add(CADENCE_RUN, RUN_STRIDES);
            add(CALORIE_RATE, CALORIES);
            add(HEARTRATE, HEART_BEATS);
            add(NIKE_FUEL_RATE, NIKE_FUEL);
            add(POWER, WORK);
            add(POWER_BIKE, WORK_BIKE);
            add(SPEED, DISTANCE);
            add(SPEED_BIKE, DISTANCE_BIKE);
            add(SPEED_GPS, DISTANCE_GPS);
            add(SPEED_RUN, DISTANCE_RUN);
        }

        /**
         * Writing both directions in one call keeps getRateType(getAccumType(x)) == x for every
         * registered rate x.
         */
        void add(CruxDataType rate, CruxDataType accum) {
            rateToAccum.put(rate, accum);
            accumToRate.put(accum, rate);
        }
    }

    // --------------------------------------------------------------------------------
    // GENERIC_SPECIFIC_LOOKUP
    // --------------------------------------------------------------------------------

    private static class GenericSpecificLookup {

        /**
         * Each value is the array built for the varargs call in add and is shared with callers of
         * getSpecificTypes.
         */
        @NonNull
        final Map<CruxDataType, CruxDataType[]> genericToSpecific = new EnumMap<CruxDataType, CruxDataType[]>(
                CruxDataType.class);

        /**
         * This reverse index lets getGenericType answer in one lookup instead of searching every
         * array in genericToSpecific.
         */
        @NonNull
        final Map<CruxDataType, CruxDataType> specificToGeneric = new EnumMap<CruxDataType, CruxDataType>(
                CruxDataType.class);

        /**
         * The first argument of each call is the generic type and the rest are its variants. REVS
         * is a generic head here while also being the accumulator of CADENCE in RateAccumLookup.
         */
        GenericSpecificLookup() {
            add(CADENCE, CADENCE_BIKE, CADENCE_RUN);
            add(REVS, CRANK_REVS, RUN_STRIDES);
            add(POWER, POWER_BIKE);
            add(WORK, WORK_BIKE);
            add(SPEED, SPEED_BIKE, SPEED_GPS, SPEED_RUN);
            add(DISTANCE, DISTANCE_BIKE, DISTANCE_GPS, DISTANCE_RUN);
            add(ASCENT, ASCENT_BAROM, ASCENT_GPS, ASCENT_ROUTE);
            add(DESCENT, DESCENT_BAROM, DESCENT_GPS, DESCENT_ROUTE);
            add(ELEVATION, ELEVATION_BAROM, ELEVATION_GPS, ELEVATION_ROUTE);
            add(GRADE, GRADE_BAROM, GRADE_GPS, GRADE_ROUTE);
            add(VERT_SPEED, VERT_SPEED_BAROM, VERT_SPEED_GPS, VERT_SPEED_ROUTE);
            add(LAT, LAT_GPS, LAT_ROUTE);
            add(LON, LON_GPS, LON_ROUTE);
            add(HOR_ACC, HOR_ACC_GPS, HOR_ACC_ROUTE);
            add(HEADING, HEADING_GPS, HEADING_ROUTE);
        }

        /**
         * If a specific type were passed in two calls, the later call would replace its entry in
         * specificToGeneric.
         */
        void add(@NonNull CruxDataType generic, @NonNull CruxDataType... specifics) {
            genericToSpecific.put(generic, specifics);
            // Every listed specific points back to the one generic, so SPEED_GPS, SPEED_BIKE and
            // SPEED_RUN all map to SPEED.
            for (CruxDataType c : specifics)
                specificToGeneric.put(c, generic);
        }
    }

}
