/*
 * Wraps a Headwind fan capability: getters and senders pass straight through, and fan speeds are
 * converted between integer millimetres per second and metres per second. On construction, unless
 * a per-sensor flag says configuration already succeeded, the user's first and fourth heart-rate
 * zone ceilings are sent as the initial configuration. The listener sets that flag when a
 * SET_SUCCESS configuration event arrives, so until then each new processor sends the
 * initialisation again. It supplies no workout values.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.android.Prefs;
import com.ralrevio.common.avg.ZoneTracker;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Headwind;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.stdworkout.StdValue;

@SuppressWarnings("FieldCanBeLocal")
public class StdHeadwindProcessor extends StdProcessor {

    @NonNull
    private static final String TAG = "StdHeadwindProcessor";
    private static final Logger L = new Logger(TAG);

    @NonNull
    private final Headwind mCap;

    @NonNull
    private final Headwind.Listener mHeadwindListener = new Headwind.Listener() {

        @Override
        public void onConfiguration(int eventType,
                                    @Nullable Integer hrCeiling1, @Nullable Integer hrCeiling2, @Nullable Integer hrCeiling3, @Nullable Integer hrCeiling4,
                                    @Nullable Integer fanSpeedMin, @Nullable Integer fanSpeedMax) {
            // Only SET_SUCCESS marks the sensor as configured; other event types leave the flag
            // unset.
            if (eventType == Headwind.HeadwindEventType.SET_SUCCESS)
                mPrefs.putBoolean(getSensorId() + "", true); // Config works
        }

        @Override
        public void onMode(int eventType, @Nullable Integer mode) {
        }

        @Override
        public void onConfigurationReset(boolean success) {
        }

        @Override
        public void onFanSpeedPercent(int eventType, @Nullable Double roundedSpeedPercentage) {
        }
    };

    // LOCAL DATA
    private final Prefs mPrefs;

    public StdHeadwindProcessor(@NonNull StdProcessor.Parent parent, @NonNull Headwind headwind) {
        super(parent);
        mCap = headwind;
        mCap.addListener(mHeadwindListener);

        // Preferences are stored under TAG, keyed by the sensor id as a string, for example "42".
        mPrefs = new Prefs(getContext(), TAG);
        if (!mPrefs.getBoolean(getSensorId() + "", false)) {
            ZoneTracker.ZoneDef[] hrZoneDefs = StdCfgManager.get().getUserHrZoneDefs();
            // Indexes 0 and 3 need at least four zone defs; a shorter array throws here.
            ZoneTracker.ZoneDef zoneOne = hrZoneDefs[0];
            ZoneTracker.ZoneDef zoneFour = hrZoneDefs[3];
            if ((zoneOne != null) && (zoneFour != null)) {
                Log.v(TAG, "StdHeadwindProcessor sending initialisation");
                // Zone one's ceiling goes in the first slot and zone four's in the fourth,
                // truncated to int (142.7 becomes 142); the other four arguments are null.
                mCap.sendSetConfiguration((int) zoneOne.getCeil(), null, null, (int) zoneFour.getCeil(), null, null);
            }
        }
    }

    // Getters

    @Nullable
    public Speed getFanSpeedMax() {
        Integer speedMmSec = mCap.getFanSpeedMax();
        // The capability reports millimetres per second, so 5500 becomes 5.5 m/s; null passes
        // through as null.
        return speedMmSec != null ? Speed.fromMetersPerSecond(speedMmSec / 1000.0) : null;
    }

    @Nullable
    public Speed getFanSpeedMin() {
        Integer speedMmSec = mCap.getFanSpeedMin();
        return speedMmSec != null ? Speed.fromMetersPerSecond(speedMmSec / 1000.0) : null;
    }

    @Nullable
    public Double getFanSpeedPercent() {
        return mCap.getFanSpeedPercent();
    }

    @Nullable
    public Integer getHrCeiling1() {
        return mCap.getHrCeiling1();
    }

    @Nullable
    public Integer getHrCeiling4() {
        return mCap.getHrCeiling4();
    }

    @Nullable
    public Integer getMode() {
        return mCap.getMode();
    }

    // Senders

    public void sendGetFanSpeedPercent() {
        mCap.sendGetFanSpeedPercent();
    }

    public void sendGetMode() {
        mCap.sendGetMode();
    }

    public void sendSetFanSpeedPercent(double fanSpeedPercentArg) {
        mCap.sendSetFanSpeedPercent(fanSpeedPercentArg);
    }

    public void sendSetHrCeiling1(int hrCeil1Arg) {
        // Only the first ceiling is passed; the other five arguments are null.
        mCap.sendSetConfiguration(hrCeil1Arg, null, null, null, null, null);
    }

    public void sendSetHrCeiling4(int hrCeil4Arg) {
        // Only the fourth ceiling is passed; the other five arguments are null.
        mCap.sendSetConfiguration(null, null, null, hrCeil4Arg, null, null);
    }

    public void sendSetMode(int modeArg) {
        mCap.sendSetMode(modeArg);
    }

    public void sendSetSpeedSensorMpsMax(double speedSensorMpsMax) {
        // Converts metres per second to millimetres per second with truncation, so 4.25 becomes
        // 4250. The maximum goes in the sixth slot and the minimum in the fifth, matching the
        // fanSpeedMin and fanSpeedMax order in onConfiguration.
        mCap.sendSetConfiguration(null, null, null, null, null, (int) (speedSensorMpsMax * 1000.0));
    }

    public void sendSetSpeedSensorMpsMin(double speedSensorMpsMin) {
        mCap.sendSetConfiguration(null, null, null, null, (int) (speedSensorMpsMin * 1000.0), null);
    }

    // StdProcessor   

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @Nullable
    @Override
    public StdValue getValue(@NonNull CruxDefn defn) {
        // This processor supplies no workout values, so every type returns null.
        return null;
    }

    @Override
    public String toString() {
        return "StdHeadwindProcessor []";
    }
}
