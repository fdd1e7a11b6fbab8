/*
 * Routes requests for current data values, answering the remote and local battery types from the
 * config manager and handing every other data type, and all period requests, to
 * StdDefnRequestRouter.
 */
package com.ralrevio.bolt;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.managers.StdDefnRequestRouter;
import com.ralrevio.support.stdworkout.StdValue;

public class BDefnRequestRouter extends StdDefnRequestRouter {

    public BDefnRequestRouter(@NonNull Context context) {
        super(context);
    }

    /**
     * Both battery cases read the percent from BACfgManager and wrap it as a known value stamped
     * with the current time; any other data type is delegated.
     */
    @Override
    @NonNull
    protected StdValue getValueInstant(@NonNull CruxDefn defn) {
        switch (defn.getCruxDataType()) {
            case BATTERY_REMOTE: {
                float percent = BACfgManager.get().getCompanionBatteryPercent();
                return StdValue.Known(defn, TimeInstant.nowMs(), percent);
            }
            case BATTERY_LOCAL: {
                float percent = BACfgManager.get().getBoltBatteryPercent(null);
                return StdValue.Known(defn, TimeInstant.nowMs(), percent);
            }
            default:
                return super.getValueInstant(defn);
        }
    }

    /**
     * Passes every period request straight to the superclass unchanged.
     */
    @Override
    @NonNull
    protected StdValue getValuePeriod(@NonNull CruxDefn defn) {
        return super.getValuePeriod(defn);
    }
}
