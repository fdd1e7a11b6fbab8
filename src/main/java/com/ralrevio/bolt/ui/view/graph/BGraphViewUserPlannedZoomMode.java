/*
 * Integer constants name the six axis-fitting modes that BGraphViewUserPlanned.adjustAxis accepts.
 * A source-only IntDef lets lint check the arguments. The helpers split the modes into those that
 * fit the view to the planned line and those that use the user line alone.
 */
package com.ralrevio.bolt.ui.view.graph;

import android.support.annotation.IntDef;

import com.ralrevio.common.log.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BGraphViewUserPlannedZoomMode {
    public static final int USER_WINDOW = 0x00;
    public static final int USER_ALL = 0x01;
    public static final int PLANNED_WINDOW = 0x02;
    public static final int PLANNED_SOON = 0x03;
    public static final int PLANNED_REMAINING = 0x04;
    public static final int PLANNED_ALL = 0x05;

    @IntDef({USER_WINDOW, USER_ALL,
        PLANNED_WINDOW, PLANNED_SOON, PLANNED_REMAINING, PLANNED_ALL})
    @Retention(RetentionPolicy.SOURCE)
    public @interface BGraphViewUserPlannedZoomModeEnum {
    }

    public static boolean isPlanIncluded(@BGraphViewUserPlannedZoomModeEnum int zoomMode) {
        switch (zoomMode) {
        case PLANNED_WINDOW:
        case PLANNED_SOON:
        case PLANNED_REMAINING:
        case PLANNED_ALL:
            return true;
        case USER_WINDOW:
        case USER_ALL:
            return false;
        default:
            // Unknown values are reported through Logger.assert_ and treated as not including the
            // plan, so isUserOnly returns true for them.
            Logger.assert_(zoomMode);
            return false;
        }
    }

    public static boolean isUserOnly(@BGraphViewUserPlannedZoomModeEnum int zoomMode) {
        return !isPlanIncluded(zoomMode);
    }

}
