/*
 * Sends fan-speed and mode reads and writes to the headwind processors found on the sensors listed
 * by StdSensorManager, gated by a control flag. Getters return the value from the first sensor
 * that has a StdHeadwindProcessor, or null when none does. Setters send the value to every such
 * processor, but only while the flag is set by startControl, and otherwise return without notice.
 * The flag lives in a private lock object that each flag access synchronizes on; onStop clears it,
 * and get() fetches one shared instance lazily from StdApp.
 */
package com.ralrevio.support.headwind;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.stdprocessors.StdHeadwindProcessor;
import com.ralrevio.support.stdsensors.StdSensor;
import com.ralrevio.support.stdsensors.StdSensorManager;

import javax.annotation.Nullable;

/**
 * Headwind Manager/Controller.
 */
public class StdHeadwindManager extends StdManager {


    /**
     * Holds the control flag and is also the monitor that every read and write of that flag
     * synchronizes on.
     */
    private static class MustLock {
        boolean isControllingHeadwinds = false;//声明在MustLock类中的变量
    }

    @SuppressWarnings("FieldCanBeLocal")
    @NonNull
    private final MustLock ML = new MustLock();

    public StdHeadwindManager(@NonNull Context context) {
        super(context);
    }

    @Nullable
    public Double getFanSpeedPercent() {
        // The lock is held for the whole sensor scan here. The first sensor carrying a headwind
        // processor supplies the value, so with several fans only one is read.
        synchronized (ML) {
            for (StdSensor sensor : StdSensorManager.get().getSensors()) {

                final StdHeadwindProcessor windProcessor = sensor.getProcessor(StdHeadwindProcessor.class);
                if (windProcessor != null) {
                    return windProcessor.getFanSpeedPercent();
                }
            }

            return null;
        }
    }

    public void setFanSpeedPercent(double fanSpeedPercent) {
        //控制开关
        synchronized (ML) {
            // The lock covers only this flag check; the sending loop below runs without it. Before
            // startControl, or after stopControl or onStop, the call is dropped silently.
            if (!ML.isControllingHeadwinds)
                return;
        }

        // Broadcasts to every sensor with a headwind processor, so all of them get the same
        // percentage; with none, nothing is sent.
        for (StdSensor sensor : StdSensorManager.get().getSensors()) {

            final StdHeadwindProcessor windProcessor = sensor.getProcessor(StdHeadwindProcessor.class);
            if (windProcessor != null) {
                windProcessor.sendSetFanSpeedPercent(fanSpeedPercent);
            }
        }
    }

    @Nullable
    public Integer getMode() {
        synchronized (ML) {
            for (StdSensor sensor : StdSensorManager.get().getSensors()) {

                final StdHeadwindProcessor windProcessor = sensor.getProcessor(StdHeadwindProcessor.class);
                if (windProcessor != null) {
                    return windProcessor.getMode();
                }
            }

            return null;
        }
    }

    public void setMode(int mode) {
        synchronized (ML) {
            if (!ML.isControllingHeadwinds)
                return;
        }

        for (StdSensor sensor : StdSensorManager.get().getSensors()) {

            final StdHeadwindProcessor windProcessor = sensor.getProcessor(StdHeadwindProcessor.class);
            if (windProcessor != null) {
                windProcessor.sendSetMode(mode);
            }
        }
    }

    public boolean isControllingHeadwinds() {
        synchronized (ML) {
            return ML.isControllingHeadwinds;
        }
    }

    /**
     * Unlike the getters, scans without taking the lock, and returns true as soon as any sensor
     * has a headwind processor, whether or not control is on.
     */
    public boolean isHeadwindAvailable()
    {
        for (StdSensor sensor : StdSensorManager.get().getSensors()) {

            final StdHeadwindProcessor windProcessor = sensor.getProcessor(StdHeadwindProcessor.class);
            if (windProcessor != null) {
                return true;
            }
        }
        return false;
    }




    public void startControl() {
        synchronized (ML) {
            ML.isControllingHeadwinds = true;
        }
    }

    public void stopControl() {
        synchronized (ML) {
            ML.isControllingHeadwinds = false;
        }
    }

    @Override
    protected void onStop() {
        // Clearing the flag here turns later setFanSpeedPercent and setMode calls into no-ops.
        // onStart does not set it again, so control must be restarted with startControl.
        stopControl();
    }

    @Override
    protected void onStart() {

    }

    @SuppressLint("StaticFieldLeak")
    private static StdHeadwindManager sInstance;

    @NonNull
    public static synchronized StdHeadwindManager get() {
        // Fetched from StdApp on the first call and cached. The static synchronized method keeps
        // concurrent first calls from racing on the assignment.
        if (sInstance == null)
            sInstance = StdApp.getManager(StdHeadwindManager.class);
        return sInstance;
    }
}
