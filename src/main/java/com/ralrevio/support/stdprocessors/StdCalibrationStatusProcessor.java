/*
 * Watches a calibration-status capability and sends a local broadcast when an update shows that a
 * spin-down is needed, so listeners can ask the user to do it. The constructor registers
 * mCalibrationStatusListener on the capability. Each non-null update works out two flags: a
 * standard spin-down flag, which comes from SpinDownFragment's check on the sensor's preferred
 * connection params or else from SYSTEM_DRAG_SPINDOWN, and an advanced flag taken from
 * BRAKE_STRENGTH_SPINDOWN. It broadcasts only when at least one flag is set. The nested Listener
 * both builds and decodes that intent, so the action string and extra keys are defined in one
 * place. getValue always answers NotSourced.
 */
package com.ralrevio.support.stdprocessors;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.CalibrationStatus;
import com.ralrevio.connector.capabilities.CalibrationStatus.CalibrationType;
import com.ralrevio.connector.capabilities.CalibrationStatus.Data;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.intents.LocalIntentListener;
import com.ralrevio.support.spindown.SpinDownFragment;
import com.ralrevio.support.stdsensors.StdSensor;
import com.ralrevio.support.stdsensors.StdSensorManager;
import com.ralrevio.support.stdworkout.StdValue;

/**
 * Used to request to the user to perform calibration operations.
 */
public class StdCalibrationStatusProcessor extends StdProcessor {
    
    private static final Logger L = new Logger("StdCalibrationStatusProcessor");
    
    /**
     * Receivers subclass this and override onSpindownRequired; populateFilter registers
     * SPIN_DOWN_REQUIRED as the only action this listener handles.
     */
    public static class Listener extends LocalIntentListener {

        private static final String PREFIX = "StdCalibrationStatusProcessor";

        /** This intent is notified if the sensor requires calibration. */
        private static final String SPIN_DOWN_REQUIRED = PREFIX + "SPIN_DOWN_REQUIRED";

        @SuppressWarnings("WeakerAccess")
        protected void onSpindownRequired(int sensorId, boolean spindownRequired, boolean advSpindownRequired) {}

        @Override
        protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
            // A missing sensorId extra reads as 0.
            int sensorId = intent.getIntExtra("sensorId", 0);
            switch (action) {
                case SPIN_DOWN_REQUIRED:
                    boolean spindownRequired = intent.getBooleanExtra("spindownRequired", false);
                    boolean advSpindownRequired = intent.getBooleanExtra("advSpindownRequired", false);
                    onSpindownRequired(sensorId, spindownRequired, advSpindownRequired);
                    break;
            }
        }

        @Override
        protected final void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(SPIN_DOWN_REQUIRED);
        }
        
        /**
         * Private, so only the enclosing processor can send this broadcast; the extra keys must
         * match the ones read in onReceive.
         */
        private static void notifySpindownRequired(@NonNull Context context, int sensorId, boolean spindownRequired, boolean advSpindownRequired) {
            Intent intent = new Intent(SPIN_DOWN_REQUIRED);
            intent.putExtra("sensorId", sensorId);
            intent.putExtra("spindownRequired", spindownRequired);
            intent.putExtra("advSpindownRequired", advSpindownRequired);
            sendLocalBroadcast(context, intent);
        }
    }
    
    @Override
    protected @NonNull Logger L() {
        return L;
    }
    
    private final @NonNull CalibrationStatus mCap;

    public StdCalibrationStatusProcessor(@NonNull Parent parent, @NonNull CalibrationStatus cap) {
        super(parent);

        mCap = cap;
        mCap.addListener(mCalibrationStatusListener);
    }
    
    @Override
    public StdValue getValue(@NonNull CruxDefn defn) {
        return StdValue.NotSourced(defn);
    }
    
    /**
     * Delegates to the capability, and the result is a nullable Boolean, so callers must handle
     * null as well as true and false.
     */
    public @Nullable Boolean isRequired(@NonNull CalibrationType calibrationType) {
        return mCap.isRequired(calibrationType);
    }
    
    private @NonNull CalibrationStatus.Listener mCalibrationStatusListener = new CalibrationStatus.Listener() {

        @Override
        public void onCalibrationStatus(@Nullable Data data) {
            if (data != null) {
                boolean spindownRequired = false;
                // The advanced flag depends only on the reported data, not on the sensor lookup
                // below.
                boolean advSpindownRequired = data.isRequired(CalibrationType.BRAKE_STRENGTH_SPINDOWN);

                // If no sensor is found for this id, spindownRequired stays false even when the
                // data reports SYSTEM_DRAG_SPINDOWN.
                StdSensor stdSensor = StdSensorManager.get().getSensor(getSensorId());
                if (stdSensor != null) {
                    ConnectionParams connectionParams = stdSensor.getPreferredConnectionParams();

                    // The fragment's check wins; the SYSTEM_DRAG_SPINDOWN flag in the data is
                    // consulted only when that check says no.
                    if (SpinDownFragment.isSpinDownRequired(getContext(), connectionParams)) {
                        spindownRequired = true;
                    } else {
                        if (data.isRequired(CalibrationType.SYSTEM_DRAG_SPINDOWN)) {
                            spindownRequired = true;
                        }
                    }
                }
                
                // When both flags are false nothing is sent, so listeners are never told that a
                // spin-down is no longer needed.
                if (spindownRequired || advSpindownRequired) {
                    Listener.notifySpindownRequired(getContext(), getSensorId(), spindownRequired, advSpindownRequired);
                }
            }

        }
        
    };
    
    @Override
    public String toString() {
        return "StdCalibrationStatusProcessor";
    }
}
