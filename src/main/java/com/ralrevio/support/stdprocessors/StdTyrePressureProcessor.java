/*
 * Reads tyre pressure from a TyrePressure capability and publishes it under front or rear data
 * types according to the sensor location stored in StdCfgManager. Each newer reading goes through
 * PressureLatch. That latch applies a 48/52 psi hysteresis band and uses StableBoolean to require
 * a state to hold for 5000 ms before it is committed. A committed change goes out as a pressure OK
 * or pressure low local broadcast, which a subclass of the nested Listener can receive. The
 * location is read at construction and again when the SENSOR_LOCATION configuration changes.
 */
package com.ralrevio.support.stdprocessors;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.Pressure;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.TyrePressure;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.intents.LocalIntentListener;
import com.ralrevio.support.stdworkout.StdValue;

/**
 * Processor for a Crux TyrePressure Capability
 */
public class StdTyrePressureProcessor extends StdProcessor {

    @NonNull
    private static final String TAG = "StdTyrePressureProcessor";

    /**
     * Readings at or below this level count as low, and readings at or above the HI level count as
     * OK. Readings in between leave the latch untouched.
     */
    private static final double MIN_TYRE_PRESSURE_N_M2_LO = Pressure.psi_to_NpM2(48);

    private static final double MIN_TYRE_PRESSURE_N_M2_HI = Pressure.psi_to_NpM2(52);

    @NonNull
    private static final Logger L = new Logger(TAG);

    @NonNull
    private final TyrePressure mCap;

    private TyrePressure.Data mData;

    // 255 = no location, 4 = front wheel, 12 = rear wheel
    private int mSensorLocation = 255;

    @NonNull
    private final PressureLatch mPressureLatch = new PressureLatch() {

        @Override
        void onValueChanged(boolean newValue) {
            L.v("<< PressureLatch onValueChanged", newValue);
            if (newValue) {
                Listener.notifyPressureOk(getContext(), getSensorId());
            } else {
                Listener.notifyPressureLow(getContext(), getSensorId());
            }
        }

    };

    public StdTyrePressureProcessor(@NonNull Parent parent,
                                    @NonNull TyrePressure cap) {
        super(parent);
        mCap = cap;

        refreshSensorLocation();
        checkNewData();
    }

    @Override
    public StdValue getValue(@NonNull CruxDefn defn) {
        // Before any reading arrives, every data type gives null.
        if (mData == null) {
            return null;
        }
        switch (defn.getCruxDataType()) {
            case TYRE_PRESSURE_FRONT:
                if (mSensorLocation == 4) {
                    return StdValue.Known(defn, mData.getTimeMs(), mData.getPressure());
                } else {
                    return null;
                }
            case TYRE_PRESSURE_FRONT_OK:
                if (mSensorLocation == 4) {
                    // The OK types report the committed latch state as 1 or 0 with the time of the
                    // last reading.
                    return StdValue.Known(defn, mData.getTimeMs(), mPressureLatch.isPressureOk() ? 1 : 0);
                } else {
                    return null;
                }
            case TYRE_PRESSURE_REAR:
                if (mSensorLocation == 12) {
                    return StdValue.Known(defn, mData.getTimeMs(), mData.getPressure());
                } else {
                    return null;
                }
            case TYRE_PRESSURE_REAR_OK:
                if (mSensorLocation == 12) {
                    return StdValue.Known(defn, mData.getTimeMs(), mPressureLatch.isPressureOk() ? 1 : 0);
                } else {
                    return null;
                }
            default:
                return null;
        }
    }

    @Override
    public void onPoll(long tick) {
        super.onPoll(tick);
        checkNewData();
    }

    @Override
    public void onSensorCfgChanged(@NonNull StdCfgManager.StdSensorCfgType type) {
        switch (type) {
            case SENSOR_LOCATION:
                refreshSensorLocation();
                break;
            default:
                break;
        }
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    private void checkNewData() {
        TyrePressure.Data cruxData = mCap.getTyrePressureData();
        if (cruxData == null) {
            return;
        }
        if (mData != null) {
            // A reading whose timestamp is not newer than the stored one is ignored, so the latch
            // is fed once per new reading rather than once per poll.
            if (cruxData.getTimeMs() <= mData.getTimeMs()) {
                return; // Stale data
            }
        }

        mData = cruxData;
        mPressureLatch.set(cruxData.getPressure());
    }

    private void refreshSensorLocation() {
        int sensorId = getSensorId();
        StdCfgManager manager = StdCfgManager.get();
        mSensorLocation = manager.getSensorLocation(null, sensorId);

        // An unset location is replaced by the front wheel and written back to the configuration,
        // so the processor always reports under one wheel.
        if (mSensorLocation == 255) {
            L.w("refreshSensorLocation tyre pressure sensor with invalid location, set FRONT_WHEEL");
            mSensorLocation = 4;
            manager.setSensorLocation(null, sensorId, mSensorLocation);
        }
    }

    /**
     * Subclass and override onPressureOk or onPressureLow; the sensor id comes from the sensorId
     * extra.
     */
    public static class Listener extends LocalIntentListener {

        private static final String PREFIX = "StdTyrePressureProcessor.";

        private static final String PRESSURE_LOW = "StdTyrePressureProcessor.PRESSURE_LOW";

        private static final String PRESSURE_OK = "StdTyrePressureProcessor.PRESSURE_OK";

        @Override
        protected final void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(PRESSURE_OK);
            filter.addAction(PRESSURE_LOW);
        }

        @Override
        protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
            // A broadcast without the extra gives -1.
            final int sensorId = intent.getIntExtra("sensorId", -1);
            switch (action) {
                case PRESSURE_OK:
                    onPressureOk(sensorId);
                    break;
                case PRESSURE_LOW:
                    onPressureLow(sensorId);
                    break;
                default:
                    break;
            }
        }

        protected void onPressureOk(int sensorId) {
        }

        protected void onPressureLow(int sensorId) {
        }

        private static void notifyPressureOk(@NonNull Context ctx, int sensorId) {
            Intent intent = new Intent(PRESSURE_OK);
            intent.putExtra("sensorId", sensorId);
            sendLocalBroadcast(ctx, intent);
        }

        private static void notifyPressureLow(@NonNull Context ctx, int sensorId) {
            Intent intent = new Intent(PRESSURE_LOW);
            intent.putExtra("sensorId", sensorId);
            sendLocalBroadcast(ctx, intent);
        }

    }

    /**
     * Turns raw pressure into a debounced OK flag; onValueChanged fires only when the committed
     * value flips.
     */
    private static abstract class PressureLatch {

        abstract void onValueChanged(boolean newValue);

        @NonNull
        final StableBoolean isPressureOk = new StableBoolean(true, 5000) {

            @Override
            void onValueChanged(boolean newValue) {
                PressureLatch.this.onValueChanged(newValue);
            }

        };

        boolean isPressureOk() {
            return isPressureOk.committedValue;
        }

        /**
         * For example, 50 psi sets neither value, so a pending change waits for a later reading
         * outside the band.
         */
        void set(double pressureNpM2) {
            if (pressureNpM2 >= MIN_TYRE_PRESSURE_N_M2_HI) {
                isPressureOk.set(true);
            } else if (pressureNpM2 <= MIN_TYRE_PRESSURE_N_M2_LO) {
                isPressureOk.set(false);
            }
        }

    }

    /**
     * Commits a boolean only after the same value has been set again at least periodMs after it
     * first appeared. lastTimeMs of 0 means no change is pending.
     */
    private static abstract class StableBoolean {

        abstract void onValueChanged(boolean newValue);

        boolean committedValue;

        boolean lastValue;

        long lastTimeMs = 0;

        long periodMs;

        StableBoolean(boolean initialValue, int periodMs) {
            this.committedValue = initialValue;
            this.lastValue = initialValue;
            this.periodMs = periodMs;
        }

        void set(boolean newValue) {
            // Time can pass only between calls, so a change commits on the first set of the same
            // value after the period, not at the moment the period ends.
            if (lastValue != newValue) {
                // Different from last time
                // Reset the time
                lastValue = newValue;
                lastTimeMs = TimePeriod.upTimeMs();
            } else {
                // Same as last time
                if ((lastTimeMs != 0) && TimePeriod.upTimeHasElapsed(lastTimeMs, periodMs)) {
                    // The value has been stable for long enough
                    if (committedValue != lastValue) {
                        // Its a change of committedValue
                        committedValue = lastValue;
                        onValueChanged(committedValue);
                    }
                    // Clearing the pending time makes later repeats of the same value do nothing.
                    // This also covers a value that returned to the committed one before the
                    // period ended, which is cleared without a callback.
                    lastTimeMs = 0;
                }
            }
        }

    }

    @Override
    public String toString() {
        return TAG;
    }
}
