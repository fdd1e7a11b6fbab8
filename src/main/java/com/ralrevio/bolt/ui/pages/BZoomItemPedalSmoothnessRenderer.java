/*
 * Shows pedal smoothness in the title/value/units layout for one of four periods: instant, workout
 * average, lap average or last-lap average. refreshData picks the combined, left and right
 * definitions for the requested type. If the instant combined value is known, it shows the
 * combined figure for that period. Otherwise it shows left and right as "L/R", with the percent
 * sign moved into the title.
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

/**
 * POWER_BIKE_PEDAL_SMOOTHNESS
 * POWER_BIKE_PEDAL_SMOOTHNESS_AVG
 * POWER_BIKE_PEDAL_SMOOTHNESS_LAP_AVG
 * POWER_BIKE_PEDAL_SMOOTHNESS_LAST_LAP_AVG
 */
public class BZoomItemPedalSmoothnessRenderer extends BZoomItemTitleValueUnitsRenderer {

    // Smoothness
    @NonNull
    private final CruxDefn COMBINED = CruxDefn.instant(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_COMBINED);

    @NonNull
    private final CruxDefn LEFT = CruxDefn.instant(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_LEFT);

    @NonNull
    private final CruxDefn RIGHT = CruxDefn.instant(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_RIGHT);

    // Smoothness Avg
    @NonNull
    private final CruxDefn COMBINED_AVG = CruxDefn.overWorkout(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_COMBINED, CruxAvgType.AVG);

    @NonNull
    private final CruxDefn LEFT_AVG = CruxDefn.overWorkout(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_LEFT, CruxAvgType.AVG);

    @NonNull
    private final CruxDefn RIGHT_AVG = CruxDefn.overWorkout(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_RIGHT, CruxAvgType.AVG);

    // Smoothness Lap Avg
    @NonNull
    private final CruxDefn COMBINED_LAP = CruxDefn.overLap(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_COMBINED, CruxAvgType.AVG);

    @NonNull
    private final CruxDefn LEFT_LAP = CruxDefn.overLap(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_LEFT, CruxAvgType.AVG);

    @NonNull
    private final CruxDefn RIGHT_LAP = CruxDefn.overLap(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_RIGHT, CruxAvgType.AVG);

    // Smoothness Last Lap Avg
    @NonNull
    private final CruxDefn COMBINED_LAST_LAP = CruxDefn.overPeriod(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_COMBINED, CruxAvgType.AVG, CruxPeriodDefn.LAST_LAP);

    @NonNull
    private final CruxDefn LEFT_LAST_LAP = CruxDefn.overPeriod(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_LEFT, CruxAvgType.AVG, CruxPeriodDefn.LAST_LAP);

    @NonNull
    private final CruxDefn RIGHT_LAST_LAP = CruxDefn.overPeriod(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_RIGHT, CruxAvgType.AVG, CruxPeriodDefn.LAST_LAP);

    BZoomItemPedalSmoothnessRenderer(@NonNull Parent parent) {
        super(parent);
    }

    @Override
    public void refreshData(@NonNull CruxDefnType cruxDefnType, @NonNull String shortName) {
        final StdFormatter stdFormatter = StdFormatter.get();
        // This instant combined value decides the display mode for every period type, including
        // the averaged ones.
        final StdValue smoothness_avc = StdApp.getValue(COMBINED);

        StdValue smoothnessTitle_av = null;
        StdValue smoothnessLeft_av = null;
        StdValue smoothnessRight_av = null;

        // Each type selects its own triple. A type outside these four leaves all three null, so no
        // value text is set and the combined branch only sets the title.
        if (cruxDefnType == CruxDefnType.POWER_BIKE_PEDAL_SMOOTHNESS) {
            smoothnessTitle_av = StdApp.getValue(COMBINED);
            smoothnessLeft_av = StdApp.getValue(LEFT);
            smoothnessRight_av = StdApp.getValue(RIGHT);
        } else if (cruxDefnType == CruxDefnType.POWER_BIKE_PEDAL_SMOOTHNESS_AVG) {
            smoothnessTitle_av = StdApp.getValue(COMBINED_AVG);
            smoothnessLeft_av = StdApp.getValue(LEFT_AVG);
            smoothnessRight_av = StdApp.getValue(RIGHT_AVG);
        } else if (cruxDefnType == CruxDefnType.POWER_BIKE_PEDAL_SMOOTHNESS_LAP_AVG) {
            smoothnessTitle_av = StdApp.getValue(COMBINED_LAP);
            smoothnessLeft_av = StdApp.getValue(LEFT_LAP);
            smoothnessRight_av = StdApp.getValue(RIGHT_LAP);
        } else if (cruxDefnType == CruxDefnType.POWER_BIKE_PEDAL_SMOOTHNESS_LAST_LAP_AVG) {
            smoothnessTitle_av = StdApp.getValue(COMBINED_LAST_LAP);
            smoothnessLeft_av = StdApp.getValue(LEFT_LAST_LAP);
            smoothnessRight_av = StdApp.getValue(RIGHT_LAST_LAP);
        }

        // In the combined mode the title is the short name alone, because the formatted value
        // carries its own units.
        if (smoothness_avc.isKnown()) {
            if (smoothnessTitle_av != null) {
                String valueTxt = smoothnessTitle_av.fmtValue(stdFormatter);
                setValueText(cruxDefnType, valueTxt);
            }

            mTitlePaint.setText(shortName);
        } else if (smoothnessLeft_av != null) {
            String left_str = smoothnessLeft_av.fmtValue(stdFormatter);
            String right_str = smoothnessRight_av.fmtValue(stdFormatter);
            // Both sides formatting as "n/a" would give "n/a/n/a", which collapses to a single
            // "n/a". Percent signs are stripped from values such as "72%/68%" to give "72/68", and
            // the title gains " %" instead.
            String valueTxt = (left_str + "/" + right_str).replace("n/a/n/a", "n/a").replaceAll("%", "");
            setValueText(cruxDefnType, valueTxt);

            mTitlePaint.setText(shortName + " %");
        }
    }
}
