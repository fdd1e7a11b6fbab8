/*
 * Lists the kinds of action a plan can hold, each with a fixed integer code used to cross the
 * native boundary and to read plan files. A static block builds a code-to-type lookup and fails
 * class loading if two constants share a code. The instance methods classify each type: its
 * tracked data type, its lo/hi pair, and whether it can be graphed or scaled. A conversion puts
 * heart rate and cadence into per-second units. Every classifying switch lists all constants
 * explicitly, so a new constant needs a case in each.
 */
package com.ralrevio.crux.plan;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Convert;
import com.ralrevio.crux.track.CruxDataType;

/**
 * Codes do not follow declaration order, for example LEVEL is 31 and PERCENT_FTP_LO is 34, so
 * ordinal() is not the code; convert through getCode and fromCode only.
 */
public enum CruxPlanActionType {

    //
    // The type of action
    //

    NONE(0),

    MSG(1),     // A general message

    ERG(2),     // ERG target in Watts

    LEVEL(31),  // Level target

    SCHEDULED(3),

    //
    // The following strings provide general workout info
    //

    NAME(5),    // The name of the plan

    DESCRIPTION(6),

    EXIT(7),

    // 
    // Duration / Repeats
    //

    MSG_DURATION_SEC(8), // Duration for the message

    INTERVAL_NAME(9),       // Name for this interval

    INTERVAL_DESCRIPTION(10),   // A description of the interval

    INTERVAL_INDEX(27),

    INTERVAL_COUNT(28),

    REPEAT(11),         // Repeat the spawning of the children

    //
    // Targets for the following
    // Percent FTP, HR, PWR, Cadence
    //

    PERCENT_FTP_HI(4),

    PERCENT_FTP_LO(34),

    HR_LO(12),
    HR_HI(13),

    PWR_LO(14),
    PWR_HI(15),

    CAD_LO(16),
    CAD_HI(17),

    // Intensity of the plan in range 0 (lowest) to 1.0 (highest)
    INTENSITY(18),

    TSCORE(19),

    // Duration of the action in seconds
    DURATION_SEC(20),

    // Distance of the action in meters
    DISTANCE_M(26),

    // The 'type' of workout to do
    WORKOUT_TYPE(21),

    //
    // Targets for the following
    // SPEED (SI units i.e. m/s)
    // RPE
    //

    SPD_LO(22),
    SPD_HI(23),

    RPE_LO(24),
    RPE_HI(25),

    TSS(29),            // TSS of the total plan
    IF(30),             // IF of the total plan

    FTP_TEST_FACTOR(32),

    FTP_TEST_ACTION(33),

    FTP_TEST_RESULT(35),

    PROGRESS_TYPE(36);  // The progress type to report upon


    //
    // Statics
    //

    @NonNull
    public final static CruxPlanActionType[] VALUES = CruxPlanActionType.values();

    /**
     * Filled once in the static block below. It relies on VALUES being declared above it, because
     * static initialisers run in textual order.
     */
    @NonNull
    private static SparseArray<CruxPlanActionType> CODE_LOOKUP = new SparseArray<>();

    static {
        for (CruxPlanActionType cruxPlanActionType : VALUES) {
            // A duplicate code throws during class initialisation, so the enum cannot be used at
            // all until the codes are unique again.
            if (CODE_LOOKUP.indexOfKey(cruxPlanActionType.code) >= 0)
                throw new AssertionError("Non unique code " + cruxPlanActionType.code);
            CODE_LOOKUP.put(cruxPlanActionType.code, cruxPlanActionType);
        }
    }

    // 
    // Members
    //

    private final int code;

    CruxPlanActionType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Each lo/hi target pair maps to the data type it is measured against. RPE pairs and all
     * non-target actions have none.
     */
    @Nullable
    public CruxDataType getCruxDataType() {
        switch (this) {
            case HR_LO:
            case HR_HI:
                return CruxDataType.HEARTRATE;

            case PWR_LO:
            case PWR_HI:
                return CruxDataType.POWER;

            case PERCENT_FTP_LO:
            case PERCENT_FTP_HI:
                return CruxDataType.POWER_BIKE_PERCENT_FTP;

            case CAD_LO:
            case CAD_HI:
                return CruxDataType.CADENCE;

            case SPD_LO:
            case SPD_HI:
                return CruxDataType.SPEED;

            case NONE:
            case MSG:
            case ERG:
            case LEVEL:
            case SCHEDULED:
            case NAME:
            case DESCRIPTION:
            case EXIT:
            case MSG_DURATION_SEC:
            case INTERVAL_NAME:
            case INTERVAL_DESCRIPTION:
            case INTERVAL_INDEX:
            case INTERVAL_COUNT:
            case REPEAT:
            case INTENSITY:
            case TSCORE:
            case DURATION_SEC:
            case DISTANCE_M:
            case WORKOUT_TYPE:
            case RPE_LO:
            case RPE_HI:
            case TSS:
            case IF:
            case FTP_TEST_FACTOR:
            case FTP_TEST_ACTION:
            case FTP_TEST_RESULT:
            case PROGRESS_TYPE:
                return null;
        }

        // Reached only by a constant with no case in the switch above; today every constant has
        // one.
        Logger.assert_(this);
        return null;
    }

    @Nullable
    public CruxPlanActionType[] getLoHi() {
        switch (this) {
            case HR_LO:
            case HR_HI:
                return new CruxPlanActionType[] { HR_LO, HR_HI };

            case PWR_LO:
            case PWR_HI:
                return new CruxPlanActionType[] { PWR_LO, PWR_HI };

            case PERCENT_FTP_LO:
            case PERCENT_FTP_HI:
                return new CruxPlanActionType[] { PERCENT_FTP_LO, PERCENT_FTP_HI };


            case CAD_LO:
            case CAD_HI:
                return new CruxPlanActionType[] { CAD_LO, CAD_HI };

            case SPD_LO:
            case SPD_HI:
                return new CruxPlanActionType[] { SPD_LO, SPD_HI };

            case RPE_LO:
            case RPE_HI:
                return new CruxPlanActionType[] { RPE_LO, RPE_HI };

            case NONE:
            case MSG:
            case ERG:
            case LEVEL:
            case SCHEDULED:
            case NAME:
            case DESCRIPTION:
            case EXIT:
            case MSG_DURATION_SEC:
            case INTERVAL_NAME:
            case INTERVAL_DESCRIPTION:
            case INTERVAL_INDEX:
            case INTERVAL_COUNT:
            case REPEAT:
            case INTENSITY:
            case TSCORE:
            case DURATION_SEC:
            case DISTANCE_M:
            case WORKOUT_TYPE:
            case TSS:
            case IF:
            case FTP_TEST_FACTOR:
            case FTP_TEST_ACTION:
            case FTP_TEST_RESULT:
            case PROGRESS_TYPE:
                return null;
        }

        Logger.assert_(this);
        return null;
    }

    /**
     * return true if the action has a sensible numeric value to graph
     */
    public boolean isGraphable() {
        // All lo/hi targets plus ERG and LEVEL are graphable; text, structure and summary actions
        // are not.
        switch (this) {
            case HR_LO:
            case HR_HI:
            case PWR_LO:
            case PWR_HI:
            case PERCENT_FTP_LO:
            case PERCENT_FTP_HI:
            case CAD_LO:
            case CAD_HI:
            case SPD_LO:
            case SPD_HI:
            case RPE_LO:
            case RPE_HI:

            case ERG:
            case LEVEL:
                return true;

            case NONE:
            case MSG:
            case SCHEDULED:
            case NAME:
            case DESCRIPTION:
            case EXIT:
            case MSG_DURATION_SEC:
            case INTERVAL_NAME:
            case INTERVAL_DESCRIPTION:
            case INTERVAL_INDEX:
            case INTERVAL_COUNT:
            case REPEAT:
            case INTENSITY:
            case TSCORE:
            case DURATION_SEC:
            case DISTANCE_M:
            case WORKOUT_TYPE:
            case TSS:
            case IF:
            case FTP_TEST_FACTOR:
            case FTP_TEST_ACTION:
            case FTP_TEST_RESULT:
            case PROGRESS_TYPE:
                return false;
        }

        Logger.assert_(this);
        return false;
    }

    public boolean isNone() {
        return this == NONE;
    }

    public boolean isScalable() {
        // The same set as isGraphable plus TSS and IF, since those plan totals also change when
        // the plan is scaled.
        switch (this) {
            case HR_LO:
            case HR_HI:
            case PWR_LO:
            case PWR_HI:
            case PERCENT_FTP_LO:
            case PERCENT_FTP_HI:
            case CAD_LO:
            case CAD_HI:
            case SPD_LO:
            case SPD_HI:
            case RPE_LO:
            case RPE_HI:
            case ERG:
            case LEVEL:
            case TSS:
            case IF:
                return true;

            case NONE:
            case MSG:
            case SCHEDULED:
            case NAME:
            case DESCRIPTION:
            case EXIT:
            case MSG_DURATION_SEC:
            case INTERVAL_NAME:
            case INTERVAL_DESCRIPTION:
            case INTERVAL_INDEX:
            case INTERVAL_COUNT:
            case REPEAT:
            case INTENSITY:
            case TSCORE:
            case DURATION_SEC:
            case DISTANCE_M:
            case WORKOUT_TYPE:
            case FTP_TEST_FACTOR:
            case FTP_TEST_ACTION:
            case FTP_TEST_RESULT:
            case PROGRESS_TYPE:
                return false;
        }
        // Unlike the other switches, an unlisted constant falls through to false with no
        // assertion.
        return false;

    }

    public double toSiUnits(double value) {
        // Heart rate and cadence are per minute in plans and become per second here, so 120
        // becomes 2.0. Speed is already in m/s, and every other type passes through unchanged.
        switch (this) {
            case HR_LO:
            case HR_HI:
            case CAD_HI:
            case CAD_LO:
                return value / 60.0;

            case SPD_LO:        // SPeeD is already in m/s
            case SPD_HI:
            case PWR_LO:
            case PWR_HI:
            case PERCENT_FTP_LO:
            case PERCENT_FTP_HI:
                return value;

            case NONE:
            case MSG:
            case ERG:
            case LEVEL:
            case SCHEDULED:
            case NAME:
            case DESCRIPTION:
            case EXIT:
            case MSG_DURATION_SEC:
            case INTERVAL_NAME:
            case INTERVAL_DESCRIPTION:
            case INTERVAL_INDEX:
            case INTERVAL_COUNT:
            case REPEAT:
            case INTENSITY:
            case TSCORE:
            case DURATION_SEC:
            case DISTANCE_M:
            case WORKOUT_TYPE:
            case RPE_LO:
            case RPE_HI:
            case TSS:
            case IF:
            case FTP_TEST_FACTOR:
            case FTP_TEST_ACTION:
            case FTP_TEST_RESULT:
            case PROGRESS_TYPE:
                return value;
                
        }
        Logger.assert_(this);
        return value;
    }

    //
    // Statics
    //

    @NonNull
    public static CruxPlanActionType fromCode(int code,
                                              @NonNull CruxPlanActionType defVal) {
        // Unknown codes give defVal, so the result is never null.
        CruxPlanActionType type = fromCode(code);
        return type != null ? type : defVal;
    }

    @Nullable
    public static CruxPlanActionType fromCode(int code) {
        // SparseArray.get returns null for a code that is not a key.
        CruxPlanActionType cruxPlanActionType = CODE_LOOKUP.get(code);
        if (cruxPlanActionType != null)
            return cruxPlanActionType;
        return null;
    }

    @Nullable
    public static CruxPlanActionType fromCodeStr(@NonNull String codeStr) {
        // When Convert.toInt gives null for the string, the result is null, just as for an unknown
        // code.
        Integer code = Convert.toInt(codeStr);
        return (code != null) ? CruxPlanActionType.fromCode(code) : null;
    }

}
