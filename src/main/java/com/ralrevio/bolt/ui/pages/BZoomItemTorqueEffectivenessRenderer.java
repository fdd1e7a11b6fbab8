/*
 * Shows left and right torque effectiveness together as one 'left/right' value. refreshData maps
 * the field type to one of four definition pairs (instant, workout average, lap average, last-lap
 * average), reads both sides and passes the joined text to the base renderer's setValueText.
 * Drawing is inherited unchanged.
 */
package com.ralrevio.bolt.ui.pages;

import android.support.annotation.NonNull;

import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxDefnType;
import com.ralrevio.crux.track.CruxPeriodDefn;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.stdworkout.StdFormatter;
import com.ralrevio.support.stdworkout.StdValue;

public class BZoomItemTorqueEffectivenessRenderer extends BZoomItemTitleValueUnitsRenderer {

    /**
     * Fixed left/right definition pairs, built once per renderer so each refresh only has to look
     * them up.
     */
    @NonNull
    private final CruxDefn LEFT = CruxDefn.instant(CruxDataType.POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT);

    @NonNull
    private final CruxDefn RIGHT = CruxDefn.instant(CruxDataType.POWER_BIKE_TORQUE_EFFECTIVENESS_RIGHT);

    @NonNull
    private final CruxDefn LEFT_AVG = CruxDefn.overWorkout(CruxDataType.POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT, CruxAvgType.AVG);

    @NonNull
    private final CruxDefn RIGHT_AVG = CruxDefn.overWorkout(CruxDataType.POWER_BIKE_TORQUE_EFFECTIVENESS_RIGHT, CruxAvgType.AVG);

    @NonNull
    private final CruxDefn LEFT_LAP = CruxDefn.overLap(CruxDataType.POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT, CruxAvgType.AVG);

    @NonNull
    private final CruxDefn RIGHT_LAP = CruxDefn.overLap(CruxDataType.POWER_BIKE_TORQUE_EFFECTIVENESS_RIGHT, CruxAvgType.AVG);

    @NonNull
    private final CruxDefn LEFT_LAST_LAP = CruxDefn.overPeriod(CruxDataType.POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT,
            CruxAvgType.AVG, CruxPeriodDefn.LAST_LAP);

    @NonNull
    private final CruxDefn RIGHT_LAST_LAP = CruxDefn.overPeriod(CruxDataType.POWER_BIKE_TORQUE_EFFECTIVENESS_RIGHT,
            CruxAvgType.AVG, CruxPeriodDefn.LAST_LAP);

    BZoomItemTorqueEffectivenessRenderer(@NonNull Parent parent) {
        super(parent);
    }

    @Override
    public void refreshData(@NonNull CruxDefnType cruxDefnType, @NonNull String name) {
        StdFormatter stdFormatter = StdFormatter.get();
        getParent();

        StdValue stdValue_Left = null;
        StdValue stdValue_Right = null;

        // A type outside the four pairs leaves both values null, so the previous value text stays
        // and only the title changes.
        if (cruxDefnType == CruxDefnType.POWER_BIKE_TORQUE_EFFECTIVENESS) {
            stdValue_Left = StdApp.getValue(LEFT);
            stdValue_Right = StdApp.getValue(RIGHT);
        } else if (cruxDefnType == CruxDefnType.POWER_BIKE_TORQUE_EFFECTIVENESS_AVG) {
            stdValue_Left = StdApp.getValue(LEFT_AVG);
            stdValue_Right = StdApp.getValue(RIGHT_AVG);
        } else if (cruxDefnType == CruxDefnType.POWER_BIKE_TORQUE_EFFECTIVENESS_LAP_AVG) {
            stdValue_Left = StdApp.getValue(LEFT_LAP);
            stdValue_Right = StdApp.getValue(RIGHT_LAP);
        } else if (cruxDefnType == CruxDefnType.POWER_BIKE_TORQUE_EFFECTIVENESS_LAST_LAP_AVG) {
            stdValue_Left = StdApp.getValue(LEFT_LAST_LAP);
            stdValue_Right = StdApp.getValue(RIGHT_LAST_LAP);
        }

        if (stdValue_Left != null) {
            // Both sides are read together, so a non-null left means a non-null right. Two missing
            // sides collapse into a single 'n/a', and percent signs are removed, e.g. '48%/52%'
            // becomes '48/52'.
            String value = stdValue_Left.fmtValue(stdFormatter) + "/" + stdValue_Right.fmtValue(stdFormatter);
            value = value.replace("n/a/n/a", "n/a");
            value = value.replaceAll("%", "");
            setValueText(cruxDefnType, value);
        }

        // The percent sign removed from the values is shown once in the title instead.
        mTitlePaint.setText(name + " %");
    }
}
