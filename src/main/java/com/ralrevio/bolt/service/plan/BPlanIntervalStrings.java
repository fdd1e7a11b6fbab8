/*
 * Turns one plan interval's name, primary action type and one or two numeric targets into display
 * strings: a value string (a single value or a "low-high" range) and a units string. All the work
 * happens in the constructor, which picks a data type and formatting helper for each action type.
 * The two private helpers fill both value fields through the shared StdFormatter. Action types
 * with no numeric target leave the value and units null, so callers must handle null from every
 * getter.
 */
package com.ralrevio.bolt.service.plan;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.plan.CruxPlanActionType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.support.stdworkout.StdFormatter;

public class BPlanIntervalStrings {

    /**
     * Interval name as given; may be null.
     */
    @Nullable
    private final String mName;

    /**
     * Formatted target, such as one value or two values joined by "-". Not final because the
     * private helpers assign it after construction. Stays null when no usable value was passed.
     */
    @Nullable
    private String mPrimaryValue;

    /**
     * Units label for the value. Usually set from the formatter, but some cases overwrite it with
     * a fixed label after formatting.
     */
    @Nullable
    private String mPrimaryValueUnits;

    /**
     * value1 and value2 are the low and high targets for range types, and only value1 is read for
     * single-value types. Either may be null; the helpers then use whichever one is present.
     */
    public BPlanIntervalStrings(@Nullable String intervalName, @NonNull CruxPlanActionType primaryActionType, @Nullable Double value1, @Nullable Double value2) {
        this.mName = intervalName;

        switch (primaryActionType) {
            //  POWER ===============================================================================
            case ERG:
                setValueStringsSingle(CruxDataType.KICKR_ERG, value1);
                break;
            case LEVEL:
                setValueStringsSingle(CruxDataType.KICKR_LVL, value1);
                break;

            //  SPEED ===============================================================================
            case SPD_LO:
            case SPD_HI:
                setValueStringsRange(CruxDataType.SPEED, value1, value2);
                break;

            //  RPE =================================================================================
            case RPE_LO:
            case RPE_HI:
                // RPE is formatted with the trainer-level data type and then relabelled. The "RPE"
                // units are set even when both values are null, so units can be present while the
                // value is null.
                setValueStringsRange(CruxDataType.KICKR_LVL, value1, value2);
                mPrimaryValueUnits = "RPE";
                break;

            case PERCENT_FTP_HI:
            case PERCENT_FTP_LO:
                // Any "%" the formatter puts into the value is stripped, so the percent sign
                // appears only through the units field. For a range, every "%" in the joined
                // string is removed, not just the last one.
                setValueStringsRange(CruxDataType.POWER_BIKE_PERCENT_FTP, value1, value2);
                if (mPrimaryValue != null) {
                    mPrimaryValue = mPrimaryValue.replace("%", "");
                }
                mPrimaryValueUnits = "%";
                break;

            //  HR ==================================================================================
            case HR_LO:
            case HR_HI:
                if (value1 != null) {
                    // For example, 150 becomes 2.5 before it reaches the formatter; the same
                    // scaling is applied to both ends of the range.
                    value1 = value1 / 60.0; // BPM to BPS
                }
                if (value2 != null) {
                    value2 = value2 / 60.0; // BPM to BPS
                }
                setValueStringsRange(CruxDataType.HEARTRATE, value1, value2);
                break;

            //  POWER ===============================================================================
            case PWR_LO:
            case PWR_HI:
                setValueStringsRange(CruxDataType.POWER, value1, value2);
                break;

            //  CADENCE =============================================================================
            case CAD_LO:
            case CAD_HI:
                if (value1 != null) {
                    // For example, 90 becomes 1.5, which keeps the low and high values on the same
                    // scale.
                    value1 = value1 / 60.0; // RPM to RPS
                }
                if (value2 != null) {
                    value2 = value2 / 60.0; // RPM to RPS
                }
                setValueStringsRange(CruxDataType.CADENCE, value1, value2);
                break;

            //  NONE ================================================================================
            case NONE:
            // These types carry no numeric target, so the value and units stay null.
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
                break;

            case PROGRESS_TYPE:
                break;

            //  ERROR ===============================================================================
            default:
                // An unexpected action type is passed to the logger's assert, and the fields stay
                // null.
                Logger.assert_(primaryActionType);

        }
    }

    @Nullable
    public String getName() {
        return mName;
    }

    @Nullable
    public String getPrimaryValue() {
        return mPrimaryValue;
    }

    @Nullable
    public String getPrimaryValueUnits() {
        return mPrimaryValueUnits;
    }

    /**
     * If only one value is non-null, that value is shown alone. If both are null, the method
     * returns without touching the fields. Equal values collapse to one formatted value. Otherwise
     * the values are joined in the order given, low first, with no sorting. For example, 200 and
     * 250 give the two formatted strings joined as "a-b".
     */
    private void setValueStringsRange(@NonNull CruxDataType dataType, @Nullable Double value1, @Nullable Double value2) {
        final StdFormatter f = StdFormatter.get();

        if (value1 == null || value2 == null) {
            if (value1 != null) {
                mPrimaryValue = f.format(dataType, value1, null, "[v]");
                mPrimaryValueUnits = f.getUnitsStr(dataType, true);

            } else if (value2 != null) {
                mPrimaryValue = f.format(dataType, value2, null, "[v]");
                mPrimaryValueUnits = f.getUnitsStr(dataType, true);
            }
            return;
        }

        // The primitive values are compared because comparing two Double objects with == would
        // test identity, not value.
        if (value1.doubleValue() == value2.doubleValue()) { //  No range

            mPrimaryValue = f.format(dataType, value1, null, "[v]");
            mPrimaryValueUnits = f.getUnitsStr(dataType, true);

        } else {  //  range

            mPrimaryValue = f.format(dataType, value1, null, "[v]") + "-" + f.format(dataType, value2, null, "[v]");
            mPrimaryValueUnits = f.getUnitsStr(dataType, true);
        }
    }

    /**
     * A null value leaves both fields unchanged, so the units stay null as well.
     */
    private void setValueStringsSingle(@NonNull CruxDataType dataType, @Nullable Double value) {
        if (value == null) {
            return;
        }

        final StdFormatter f = StdFormatter.get();

        mPrimaryValue = f.format(dataType, value, null, "[v]");
        mPrimaryValueUnits = f.getUnitsStr(dataType, true);
    }
}
