package com.ralrevio.bolt.service.sensor;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.connector.conn.connections.params.GPSConnectionParams;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.stdsensors.StdSensorCfgManager;

public class BSensorCfgManager extends StdSensorCfgManager {

    public BSensorCfgManager(@NonNull Context context) {
        super(context);
    }

    /**
     * GPS parameters: callbacks every 1000 ms, accuracy 20 m, spacing and activity values 0, and
     * the sensor manager left enabled.
     */
    @Override
    @Nullable
    public GPSConnectionParams getGpsCp() {
        Context context = getContext();

        long callbackMs = 1000;
        float has5mSpacing = 0;
        float accracyM = 20;
        int activityMs = 0;
        boolean disableSensorManager = false;

        return GPSConnectionParams.create(context, callbackMs, has5mSpacing, accracyM, activityMs, disableSensorManager);
    }

    @Override
    public int getLeftAtHomeTimeoutSec() {
        // 10 * 60 = 600 s.
        return 10 * 60;
    }

    @Override
    protected boolean isTempAllowed() {
        return true;
    }

    @Override
    protected boolean isBaromAllowed() {
        // The barometer is allowed only for outdoor workout types.
        int workoutType = StdCfgManager.get().getAppWorkoutType(null, null);

        return CruxWorkoutType.isOutdoor(workoutType);
    }

    @Override
    protected boolean isGpsAllowed() {
        // GPS needs both the GPS-enabled setting and an outdoor workout type.
        if (!isGpsEnabled()) {
            return false;
        }

        int workoutType = StdCfgManager.get().getAppWorkoutType(null, null);

        return CruxWorkoutType.isOutdoor(workoutType);
    }
}
