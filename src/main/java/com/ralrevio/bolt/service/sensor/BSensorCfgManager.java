/*
 * Supplies this app's sensor settings. GPS gets fixed connection parameters, and the left-at-home
 * timeout is ten minutes. Temperature is always allowed. Barometer and GPS are allowed only when
 * the app workout type is outdoor, and GPS also requires GPS to be enabled.
 */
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
     * GPS parameters: callbacks every 1000 ms, accuracy 20 m, minimum distance and satellite
     * count 0, and the slow-motion defaults not used.
     */
    @Override
    @Nullable
    public GPSConnectionParams getGpsCp() {
        Context context = getContext();

        long callbackMs = 1000;
        float minDistanceM = 0;
        float minAccuracyM = 20;
        int minSatellites = 0;
        boolean useSlowMotionDefaults = false;

        return GPSConnectionParams.create(context, callbackMs, minDistanceM, minAccuracyM, minSatellites, useSlowMotionDefaults);
    }

    @Override
    public int getLeftAtHomeTimeoutSec() {
        // 10 * 60 = 600 seconds.
        return 10 * 60;
    }

    @Override
    protected boolean isTempAllowed() {
        return true;
    }

    @Override
    protected boolean isBaromAllowed() {
        int workoutType = StdCfgManager.get().getAppWorkoutType(null, null);

        return CruxWorkoutType.isOutdoor(workoutType);
    }

    @Override
    protected boolean isGpsAllowed() {
        // The enabled check runs first, so a disabled GPS is refused without reading the workout
        // type.
        if (!isGpsEnabled()) {
            return false;
        }

        int workoutType = StdCfgManager.get().getAppWorkoutType(null, null);

        return CruxWorkoutType.isOutdoor(workoutType);
    }
}
