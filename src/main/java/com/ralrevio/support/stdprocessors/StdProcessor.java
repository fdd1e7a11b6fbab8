/*
 * Base for processors that turn one sensor's input into published data. Each instance gets its
 * Context and sensor id from a Parent. onRegistered adds it to StdPreferredProcessors and
 * onReleased removes it. Data goes to StdSensorManager tagged with the sensor id, and the
 * checkNotify methods send it only while this processor is the preferred one for the type's group.
 * Subclasses supply getValue, which the preference ranking reads, plus a logger and toString.
 */
package com.ralrevio.support.stdprocessors;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.DeviceInfo;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.stdsensors.StdSensorManager;
import com.ralrevio.support.stdworkout.StdFitUtils;
import com.ralrevio.support.stdworkout.StdSessionManager;
import com.ralrevio.support.stdworkout.StdValue;
import com.ralrevio.support.stdworkout.StdWorkoutId;

public abstract class StdProcessor implements StdValue.IStdValueProvider {

    public interface Parent {

        @NonNull
        Context getContext();

        /**
         * The sensor id tags every notification and is what preference refresh compares when
         * logging a change of winner.
         */
        int getSensorId();

    }

    @NonNull
    private final Parent mParent;

    public StdProcessor(@NonNull StdProcessor.Parent parent) {
        mParent = parent;
    }

    public int getSensorId() {
        return mParent.getSensorId();
    }

    @NonNull
    protected abstract Logger L();

    public void onConnectionStateChanged(@NonNull HardwareConnectorEnums.SensorConnectionState newState) {
        L().i("onSensorConnectionStateChanged", newState);
    }

    public void onDeviceInfo(@NonNull DeviceInfo.Type devInfoType, @NonNull String info) {}

    public void onPoll(long tick) {}

    public void onSensorCfgChanged(@NonNull StdCfgManager.StdSensorCfgType stdSensorCfgType) {}

    public void onSessionEvent(@NonNull StdWorkoutId stdWorkoutId, @NonNull StdSessionManager.Event event) {}

    @CallSuper
    public void onRegistered() {
        // Overrides must call super, otherwise the processor is never ranked and checkNotify data
        // is always dropped.
        StdPreferredProcessors.get().register(this);
    }

    @CallSuper
    public void onReleased() {
        StdPreferredProcessors.get().unregister(this);
    }

    /**
     * Preference only changes on a poll-driven refresh, so data sent before the first refresh that
     * picks this processor is silently dropped.
     */
    protected void checkNotifyInstantData(@NonNull CruxDataType cruxDataType, long timeMs, double instant) {
        if (isPreferred(cruxDataType)) {
            notifyInstantData(cruxDataType, timeMs, instant);
        }
    }

    protected void checkNotifyRateData(@NonNull CruxDataType cruxDataType,
            long timeMs,
            long deltaMs_sys,
            long deltaMs_sensor,
            double instant,
            double accum) {
        if (isPreferred(cruxDataType)) {
            notifyRateData(cruxDataType, timeMs, deltaMs_sys, deltaMs_sensor, instant, accum);
        }
    }

    @NonNull
    protected Context getContext() {
        return mParent.getContext();
    }

    @NonNull
    protected Parent getParent() {
        return mParent;
    }

    protected boolean isPreferred(@NonNull CruxDataType cruxDataType) {
        // Goes through the group of the data type, so being preferred for SPEED_BIKE also covers
        // DISTANCE_BIKE.
        return StdPreferredProcessors.get().isPreferred(cruxDataType, this);
    }

    protected void notifyDeltaData(@NonNull CruxDataType cruxDataType,
            long timeMs,
            long deltaMs_sys,
            long deltaMs_sensor,
            double delta) {
        // Unlike the checkNotify methods this sends without a preference check.
        StdSensorManager.get().notifyDeltaData(getSensorId(),
                cruxDataType,
                timeMs,
                deltaMs_sys,
                deltaMs_sensor,
                delta);
    }

    protected final void notifyInstantData(@NonNull CruxDataType cruxDataType, long timeMs, double value) {
        StdSensorManager.get().notifyInstantData(getSensorId(),
                cruxDataType,
                timeMs,
                value);
    }

    protected final void notifyRateData(@NonNull CruxDataType instantCruxDataType,
            long timeMs,
            long deltaMs_sys,
            long deltaMs_sensor,
            double instant,
            double accum) {
        // Rate types must have an accumulated counterpart; any other type throws
        // IllegalArgumentException before anything is sent.
        CruxDataType accumCruxDataType = instantCruxDataType.getAccumType();

        if (accumCruxDataType == null) {
            throw new IllegalArgumentException("Rate type expected " + instantCruxDataType.name());
        }

        // The instant value is sent before the accumulated delta, using the same timeMs.
        notifyInstantData(instantCruxDataType, timeMs, instant);
        notifyDeltaData(accumCruxDataType, timeMs, deltaMs_sys, deltaMs_sensor, accum);
    }

    protected void notifyStdFitMesg(@NonNull StdFitUtils.StdFitMesg fitMesg) {
        StdSensorManager.get().notifyStdFitMesg(fitMesg);
    }

    @Override
    @Nullable
    public abstract StdValue getValue(@NonNull CruxDefn cruxDefn);

    @Override
    public abstract String toString();

}
