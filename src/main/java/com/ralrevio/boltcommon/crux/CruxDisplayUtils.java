/*
 * Turns display page data into user-facing defaults and text. A CruxBoltType picks the page type a
 * device starts on, and a CruxDisplayPageType picks a string resource from either the
 * upper-case-named ids or the letter-case-named ids. getName and getTitle, and their letter-case
 * twins, sit on top of the id lookups and resolve the id through a Context; the getTitle pair
 * prefers a page's own title. getNameId and getNameIdLetterCase are parallel switches over the
 * same constants, so a page type added to one must be added to the other to keep both spellings
 * consistent.
 */
package com.ralrevio.boltcommon.crux;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.ralrevio.boltcommon.R;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.display.CruxDisplayPage;
import com.ralrevio.crux.display.CruxDisplayPageType;
import com.ralrevio.crux.product_specific.bolt.CruxBoltType;

public class CruxDisplayUtils {

    @NonNull
    public static CruxDisplayPageType getDefaultPageType(@NonNull CruxBoltType cruxBoltType) {
        // ELEMNT and BOLT share the ZOOM page, while MINI and RIVAL each get their own custom page
        // type. Unknown types also fall back to ZOOM.
        switch (cruxBoltType) {
            case ELEMNT:
            case BOLT:
                return CruxDisplayPageType.ZOOM;

            case MINI:
                return CruxDisplayPageType.MINI_CUSTOM;

            case RIVAL:
                return CruxDisplayPageType.RNNR_CUSTOM;

            default:
                Logger.assert_(cruxBoltType);
                return CruxDisplayPageType.ZOOM;
        }
    }

    @NonNull
    public static String getName(@NonNull Context context, @NonNull CruxDisplayPageType pageType) {
        return context.getString(getNameId(pageType));
    }

    @NonNull
    public static String getNameLetterCase(@NonNull Context context, @NonNull CruxDisplayPageType pageType) {
        return context.getString(getNameIdLetterCase(pageType));
    }

    @StringRes
    public static int getNameId(@NonNull CruxDisplayPageType pageType) {
        // Page types from different device families collapse onto one name. For example, WORKOUT,
        // MINI_WORKOUT and RNNR_WORKOUT all resolve to WORKOUT_DATA, and ZOOM, GRAPH and both
        // custom types share CUSTOM.
        switch (pageType) {
            case WORKOUT:
            case MINI_WORKOUT:
            case RNNR_WORKOUT:
                return R.string.WORKOUT_DATA;

            case LAP:
            case MINI_LAP:
            case RNNR_LAP:
                return R.string.LAP_DATA;

            case CLIMB:
            case RNNR_CLIMB:
                return R.string.CLIMBING;

            case ELEMNT_PEDAL_MONITOR:
                return R.string.PEDALING_MONITOR;

            case KICKR:
                return R.string.KICKR_CONTROL;

            case MAP:
                return R.string.MAP;

            case SEGMENT:
                return R.string.SEGMENTS;

            case PLANNED_WORKOUT:
                return R.string.PLANNED_WORKOUTS;

            case ZOOM:
            case GRAPH:
            case MINI_CUSTOM:
            case RNNR_CUSTOM:
                return R.string.CUSTOM;

            case MINI_CADENCE:
            case RNNR_CADENCE:
                return R.string.CADENCE;
            case MINI_HEARTRATE:
            case RNNR_HEARTRATE:
                return R.string.HEART_RATE;
            case MINI_CALORIES:
                return R.string.CALORIES;
            case RNNR_POWER:
                return R.string.POWER;

            default:
                Logger.assert_(pageType);
                return R.string.CUSTOM;
        }
    }

    @StringRes
    public static int getNameIdLetterCase(@NonNull CruxDisplayPageType pageType) {
        switch (pageType) {
            case WORKOUT:
            case MINI_WORKOUT:
            case RNNR_WORKOUT:
                return R.string.Workout_data;

            case LAP:
            case MINI_LAP:
            case RNNR_LAP:
                return R.string.Lap_data;

            case CLIMB:
            case RNNR_CLIMB:
                return R.string.Climbing;

            // This is the only case that returns the same id as getNameId, so the pedal monitor
            // page has a single spelling in both forms.
            case ELEMNT_PEDAL_MONITOR:
                return R.string.PEDALING_MONITOR;

            case KICKR:
                return R.string.KICKR_control;

            case MAP:
                return R.string.Map;

            case SEGMENT:
                return R.string.Segments;

            case PLANNED_WORKOUT:
                return R.string.Planned_workouts;

            case ZOOM:
            case GRAPH:
            case MINI_CUSTOM:
            case RNNR_CUSTOM:
                return R.string.Custom;

            case MINI_CADENCE:
            case RNNR_CADENCE:
                return R.string.Cadence;
            case MINI_HEARTRATE:
            case RNNR_HEARTRATE:
                return R.string.Heart_rate;
            case MINI_CALORIES:
                return R.string.Calories;
            case RNNR_POWER:
                return R.string.Power;

            default:
                Logger.assert_(pageType);
                return R.string.Custom;
        }
    }

    @StringRes
    public static int getPedalMonitorGraphTypeNameId(int graphType) {
        // Graph types 1 to 6 each map to their own string. Both 0 and any unlisted value return 0,
        // which Android never uses as a resource id, so callers must check for 0 before resolving
        // it. Only the unlisted case goes through Logger.assert_.
        switch (graphType) {
            case 0:
                return 0;

            case 1:
                return R.string.bdefn_name_force_vectors_power_lr;
            case 2:
                return R.string.bdefn_name_force_vectors_balance_lr;
            case 3:
                return R.string.bdefn_name_force_vectors_efficiency_lr;

            case 4:
                return R.string.bdefn_name_torque_vectors_power_lr;
            case 5:
                return R.string.bdefn_name_torque_vectors_balance_lr;
            case 6:
                return R.string.bdefn_name_torque_vectors_efficiency_lr;

            default:
                Logger.assert_(graphType);
                return 0;

        }
    }

    @NonNull
    public static String getTitle(@NonNull Context context, @NonNull CruxDisplayPage cruxDisplayPage) {
        // A non-empty stored title wins over the type name, so a page with no stored title is
        // labelled from its CruxDisplayPageType. getTitle() must not return null here, because
        // isEmpty is called on it directly.
        String customTitle = cruxDisplayPage.getTitle();
        if (!customTitle.isEmpty()) return customTitle;
        return getName(context, cruxDisplayPage.getCruxDisplayPageType());
    }

    @NonNull
    public static String getTitleLetterCase(@NonNull Context context, @NonNull CruxDisplayPage cruxDisplayPage) {
        String customTitle = cruxDisplayPage.getTitle();
        if (!customTitle.isEmpty()) return customTitle;
        return getNameLetterCase(context, cruxDisplayPage.getCruxDisplayPageType());
    }

}
