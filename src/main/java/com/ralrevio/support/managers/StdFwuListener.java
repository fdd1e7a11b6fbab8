/*
 * Turns firmware-upgrade events into a prompt to the user. Two listener objects, one for sensors
 * reporting their own firmware and one for sensors reached through a proxy sensor, each resolve
 * the current activity and the sensor from StdSensorManager when an event arrives and hand both to
 * StdFwuUserRequest. start and stop switch both listeners together, and mStarted makes repeated
 * calls of either one harmless.
 */
package com.ralrevio.support.managers;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.support.stdprocessors.StdFirmwareVersionProcessor;
import com.ralrevio.support.stdprocessors.StdRemoteSensor;
import com.ralrevio.support.stdsensors.StdSensor;
import com.ralrevio.support.stdsensors.StdSensorManager;
import com.ralrevio.support.view.StdFwuUserRequest;

/**
 * Listens for sensors, local or proxied through another sensor, that report a firmware upgrade
 * is required, and asks the user about it on the activity from {@link #getActivityNotFinished()}.
 * Nothing is shown while that activity is null.
 */
public abstract class StdFwuListener {

    private static final Logger L = new Logger("StdFwuListener");

    /**
     * Handles upgrade events for a sensor addressed by its own id; the event is dropped, not
     * retried, when the activity or the sensor is absent at that moment.
     */
    @NonNull
    private final StdFirmwareVersionProcessor.Listener mLocalListener = new StdFirmwareVersionProcessor.Listener() {
        @Override
        protected void onFirmwareUpgradeRequired(int sensorId, @NonNull String currentVersion, @NonNull String recommendedVersion) {
            L.i("<< StdFirmwareVersionProcessor onFirmwareUpgradeRequired", sensorId, currentVersion, recommendedVersion);
            // Looked up on every event rather than held, so the prompt goes to whatever activity
            // the subclass reports at that moment.
            Activity activity = getActivityNotFinished();
            StdSensor sensor = StdSensorManager.get().getSensor(sensorId);
            if (activity == null || sensor == null) {
                L.w("onFirmwareUpgradeRequired no activity or sensor", sensorId);
                return;
            }
            StdFwuUserRequest.requestLocalSensorFwu(activity, sensor);
        }
    };

    /**
     * Handles events for a sensor reachable only through a proxy: only the proxy id is resolved to
     * a sensor, and the remote id is passed on as a plain number.
     */
    @NonNull
    private final StdRemoteSensor.Listener mRemoteListener = new StdRemoteSensor.Listener() {
        @Override
        protected void onFirmwareUpgradeRequired(int proxySensorId, int remoteSensorId) {
            L.i("<< StdRemoteSensor onFirmwareUpgradeRequired", proxySensorId, remoteSensorId);
            Activity activity = getActivityNotFinished();
            StdSensor proxySensor = StdSensorManager.get().getSensor(proxySensorId);
            if (activity == null || proxySensor == null) {
                L.w("onFirmwareUpgradeRequired no activity or proxy sensor", proxySensorId);
                return;
            }
            StdFwuUserRequest.requestRemoteSensorFwu(activity, proxySensor, remoteSensorId);
        }
    };

    /**
     * Queried once per event; returning null suppresses the prompt for that event only.
     */
    @Nullable
    protected abstract Activity getActivityNotFinished();

    /**
     * True between start and stop. StdActivity calls stop in every onStop, started or not.
     */
    private boolean mStarted = false;

    public void start(@NonNull Context context) {
        // Returns early so each listener is started once per start and stop pair.
        if (mStarted) {
            return;
        }
        mStarted = true;
        mLocalListener.start(context);
        mRemoteListener.start(context);
    }

    public void stop() {
        // Lets stop run from every onStop even when start never ran, without stopping listeners
        // that were never started.
        if (!mStarted) {
            return;
        }
        mStarted = false;
        mLocalListener.stop();
        mRemoteListener.stop();
    }
}
