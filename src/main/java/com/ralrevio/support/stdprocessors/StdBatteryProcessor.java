/*
 * Keeps the latest battery data reported by a sensor's Battery capability and answers queries
 * about battery count, levels and the lowest level. While no data exists, it falls back to empty
 * or UNKNOWN values. The constructor registers a listener and reads the current data. Each later
 * update broadcasts a change event and, at most once per processor, a low-battery warning. The
 * nested Listener sends and receives these events as local broadcasts carrying the sensor id, and
 * subclasses override its callbacks.
 */
package com.ralrevio.support.stdprocessors;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.ReadOnlyHashMap;
import com.ralrevio.common.util.ReadOnlyMap;
import com.ralrevio.connector.capabilities.Battery;
import com.ralrevio.connector.capabilities.SensorComponent;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.intents.LocalIntentListener;
import com.ralrevio.support.stdworkout.StdFitBatteryInfo;
import com.ralrevio.support.stdworkout.StdValue;

public class StdBatteryProcessor extends StdProcessor {

    @NonNull
    private static final Logger L = new Logger("StdBatteryProcessor");

    /**
     * Shared empty map returned by getBatteryLevels when no data has arrived, so callers get a map
     * instead of null.
     */
    @NonNull
    public static final ReadOnlyHashMap<SensorComponent, Battery.BatteryLevel> EMPTY =
            new ReadOnlyHashMap<>();

    /**
     * Set once the low-battery warning is broadcast, from either the constructor or the listener,
     * so the warning goes out at most once per processor.
     */
    private boolean mLowBatteryEventSent = false;

    @Nullable
    private Battery.Data mData;

    public StdBatteryProcessor(@NonNull Parent parent, @NonNull Battery batteryCap) {
        super(parent);
        batteryCap.addListener(mBatteryListener);
        mData = batteryCap.getBatteryData();

        // With no data the lowest level is UNKNOWN; the warning is sent here only if that level
        // reports isLow.
        if (getLowestBatteryLevel().isLow()) {
            Listener.notifyLowBatteryWarning(getContext(), getSensorId());
            mLowBatteryEventSent = true;
        }
    }

    public int getBatteryCount() {
        if (mData != null) {
            return mData.getBatteryCount();
        } else {
            L.v("getBatteryCount no Data");
            return 0;
        }
    }

    public @NonNull ReadOnlyMap<SensorComponent, Battery.BatteryLevel> getBatteryLevels() {
        if (mData != null) {
            return mData.getBatteryLevels();
        } else {
            L.v("getBatteryLevels No Battery.Data");
            return EMPTY;
        }
    }

    @NonNull public StdFitBatteryInfo getStdFitBatteryInfo() {
        if (mData == null) {
            L.v("getLowestBatteryVoltage no data");
            return StdFitBatteryInfo.NONE;
        }

        // The third argument, battery status, is passed as null.
        return new StdFitBatteryInfo(mData.getLowestBatteryLevel(), mData.getLowestBatteryVoltage(),  /* Add battery status */ null);
    }

    @NonNull @Override
    protected Logger L() {
        return L;
    }

    public @NonNull Battery.BatteryLevel getLowestBatteryLevel() {
        if (mData != null) {
            return mData.getLowestBatteryLevel();
        } else {
            L.v("getLowestBatteryLevel no Data");
            return Battery.BatteryLevel.UNKNOWN;
        }
    }

    @Override @Nullable
    public StdValue getValue(@NonNull CruxDefn defn) {
        // Battery data is exposed through the getters above rather than as a StdValue, so every
        // definition yields null.
        return null;
    }

    // ======================================================================================
    // Battery.Listener
    // ======================================================================================

    @NonNull
    private final Battery.Listener mBatteryListener = new Battery.Listener() {
        @Override
        public void onBatteryData(@NonNull Battery.Data data) {
            final Context context = getContext();
            // A change event is sent for every update, whether or not the level differs from
            // before.
            Listener.notifyBatteryChanged(context, getSensorId());

            mData = data;

            // The level is read from the data just stored, and the flag is never cleared, so
            // recovering and dropping low again sends no second warning.
            if (!mLowBatteryEventSent && getLowestBatteryLevel().isLow()) {
                Listener.notifyLowBatteryWarning(context, getSensorId());
                mLowBatteryEventSent = true;
            }
        }
    };

    // ======================================================================================
    // StdBatteryProcessor.Listener
    // ======================================================================================

    public static class Listener extends LocalIntentListener {
        private static final String PREFIX = "StdBatteryProcessor.";

        private static final String LOW_BATT = PREFIX + "LOW_BATT";
        private static final String CHANGED = PREFIX + "CHANGED";

        private static void notifyLowBatteryWarning(@NonNull Context context, int sensorId) {
            // The sensor id travels as the integer extra that onReceive reads back as the first
            // element.
            sendLocalBroadcast(context, createIntegerIntent(LOW_BATT, sensorId));
        }

        private static void notifyBatteryChanged(@NonNull Context context, int sensorId) {
            sendLocalBroadcast(context, createIntegerIntent(CHANGED, sensorId));
        }

        @Override
        protected void onReceive(@NonNull String intentAction, @NonNull Intent intent) {
            // Dispatches by action name; both events carry the sensor id as the first integer.
            if (intentAction.equals(LOW_BATT)) {
                onLowBatteryWarning(extractIntegers(intent)[0]);
            } else if (intentAction.equals(CHANGED)) {
                onBatteryChanged(extractIntegers(intent)[0]);
            }
        }

        @Override
        protected void populateFilter(@NonNull IntentFilter filter) {
            // Registering both actions lets one receiver get both callbacks.
            filter.addAction(LOW_BATT);
            filter.addAction(CHANGED);
        }

        /**
         * No-op defaults, so subclasses override only the events they need.
         */
        protected void onLowBatteryWarning(int sensorId) {
            // Do nothing by default
        }

        protected void onBatteryChanged(int sensorId) {
            // Do nothing by default
        }
    }

    @Override
    public String toString() {
        return "StdBatteryProcessor []";
    }

}
