/*
 * Answers value requests for a CruxDefn by routing each one to the manager that owns that kind of
 * data. getValue chooses between an instant branch when the definition has no averaging type and a
 * period branch when it has one. Each branch then switches on the data type, and types that are
 * not listed fall through to a default owner. Subclasses can override either branch, while
 * getValue itself is final.
 */
package com.ralrevio.support.managers;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.android.BatteryHelper;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.kickr.StdKickrManager;
import com.ralrevio.support.plan.StdPlanManager;
import com.ralrevio.support.routes.StdRouteManager;
import com.ralrevio.support.segments.StdSegmentManager;
import com.ralrevio.support.stdsensors.StdSensorManager;
import com.ralrevio.support.stdworkout.StdSessionManager;
import com.ralrevio.support.stdworkout.StdValue;

/**
 * This class is the default implementation of IStdValueProvider.
 */
public class StdDefnRequestRouter implements StdValue.IStdValueProvider {

    @NonNull
    private final Context mContext;

    public StdDefnRequestRouter(@NonNull Context context) {
        mContext = context;
    }

    //******************************************************************************************
    // IStdValueProvider implementation
    //******************************************************************************************

    @Override @NonNull
    public final StdValue getValue(@NonNull CruxDefn defn) {
        // A definition with no averaging type asks for a current reading; one with an averaging
        // type asks for a value computed over a period.
        return defn.getCruxAvgType() == null ? getValueInstant(defn) : getValuePeriod(defn);
    }

    @NonNull
    protected StdValue getValueInstant(@NonNull CruxDefn defn) {
        // Types not listed here go to StdSensorManager, so any new sensor-backed data type needs
        // no change here.
        switch (defn.getCruxDataType()) {
            case KICKR_RES:
            case KICKR_LVL:
            case KICKR_MODE:
            case KICKR_ERG: {
                // opt() can return null when no KICKR manager exists; the value is then reported
                // as not sourced instead of failing.
                StdKickrManager stdKickrManager = StdKickrManager.opt();
                if (stdKickrManager != null) {
                    return stdKickrManager.getValue(defn);
                }
                return StdValue.NotSourced(defn);
            }
            case BATTERY_LOCAL: {
                // The battery reading is cast to int, dropping any fraction, and is stamped with
                // the current time.
                final int percent = (int) BatteryHelper.getBatteryPercent(mContext);
                return StdValue.Known(defn, TimeInstant.nowMs(), percent);
            }
            case BATTERY_REMOTE:
                // This router has no source for the remote battery, so it always reports the value
                // as not sourced.
                return StdValue.NotSourced(defn);
            case WORKOUT_TYPE:
                return StdSessionManager.get().getValue(defn);
            case SEGMENT_DURATION_ESTIMATED:
            case SEGMENT_DISTANCE_REMAINING:
            case SEGMENT_DURATION_TARGET:
            case SEGMENT_AHEAD_BEHIND_TIME:
            case SEGMENT_DURATION_ACTIVE:
                return StdSegmentManager.get().getValue(defn);
            case TIME: {
                // The timestamp and the value are the same current time in milliseconds.
                long timeMs = TimeInstant.nowMs();
                return StdValue.Known(defn, timeMs, timeMs);
            }
            case ROUTE_DISTANCE_REMAINING:
            case ROUTE_DISTANCE_NEXT_COURSE_POINT:
            case ROUTE_TARGET_SPEED:
            case ROUTE_TARGET_POWER:
                return StdRouteManager.get().getValue(defn);
            case PLAN_TARGET_POWER_LO:
            case PLAN_TARGET_POWER_HI:
            case PLAN_TARGET_CADENCE_LO:
            case PLAN_TARGET_CADENCE_HI:
            case PLAN_TARGET_HEARTRATE_LO:
            case PLAN_TARGET_HEARTRATE_HI:
            case PLAN_WORKOUT_DURATION:
            case PLAN_WORKOUT_DURATION_REMAINING:
            case PLAN_WORKOUT_DISTANCE:
            case PLAN_WORKOUT_DISTANCE_REMAINING:
            case PLAN_INTERVAL_DURATION:
            case PLAN_INTERVAL_DURATION_REMAINING:
            case PLAN_INTERVAL_DISTANCE:
            case PLAN_INTERVAL_DISTANCE_REMAINING:
            case PLAN_INTERVAL_INDEX:
            case PLAN_INTERVAL_COUNT :
                return StdPlanManager.get().getValue(defn);
            default:
                return StdSensorManager.get().getValue(defn);
        }
    }

    @NonNull
    protected StdValue getValuePeriod(@NonNull CruxDefn defn) {
        // For the listed rolling power, zone, rate and balance types, the live session supplies
        // the value when one is running. Otherwise the sensors supply a value, so these types can
        // still be shown outside a workout.
        switch (defn.getCruxDataType()) {
            case POWER_BIKE_03S_PERCENT_FTP:
            case POWER_BIKE_05S_PERCENT_FTP:
            case POWER_BIKE_20S_PERCENT_FTP:
            case POWER_BIKE_30S_PERCENT_FTP:
            case POWER_60M:
            case POWER_30M:
            case POWER_20M:
            case POWER_05M:
            case POWER_60S:
            case POWER_30S:
            case POWER_20S:
            case POWER_05S:
            case POWER_03S:
            case HEARTRATE_PERC:
            case PWR_ZONE:
            case SPD_ZONE:
            case HEARTRATE_ZONE:
            case BB_ZONE:
            case CALORIE_RATE:
            case POWER_BIKE_LR_BALANCE_03S:
            case POWER_BIKE_LR_BALANCE_05S:
            case POWER_BIKE_LR_BALANCE_20S:
            case POWER_BIKE_LR_BALANCE_30S:
            {
                StdSessionManager sessionManager = StdSessionManager.get();
                if (sessionManager.isLive()) {
                    return sessionManager.getValue(defn);
                }
                return StdSensorManager.get().getValue(defn);
            }
            // Every other averaged type is always answered by the session manager, whether or not
            // a session is live.
            default:
                return StdSessionManager.get().getValue(defn);
        }
    }

}
