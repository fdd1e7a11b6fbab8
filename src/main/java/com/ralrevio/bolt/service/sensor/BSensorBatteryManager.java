/*
 * Raises low-battery notifications for sensors matching BATTERY_NOTIF_SENSORS, and every path ends
 * at BNotifManager.notifyLowBattery. A session STOP checks the matching sensors three seconds
 * later. A battery processor's low-battery warning checks that one sensor at once. A test
 * broadcast notifies for a given sensor id without reading its level. The first two paths share
 * checkBatteryAndNotify, which notifies only at LOW or CRITICAL. Listeners are bound in onStart
 * and unbound in onStop.
 */
package com.ralrevio.bolt.service.sensor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.bolt.service.notif.BNotifManager;
import com.ralrevio.common.intents.GlobalIntentListener;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Battery;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.stdprocessors.StdBatteryProcessor;
import com.ralrevio.support.stdsensors.StdSensor;
import com.ralrevio.support.stdsensors.StdSensorManager;
import com.ralrevio.support.stdsensors.StdSensorQuery;
import com.ralrevio.support.stdworkout.StdSessionManager;
import com.ralrevio.support.stdworkout.StdWorkoutId;

public class BSensorBatteryManager extends StdManager {

    @NonNull
    private static final String TAG = "BSensorBatteryManager";

    /**
     * The same query selects the sensors checked at session stop and gates every
     * checkBatteryAndNotify call, so sensors outside it never get a level-based notification.
     */
    @NonNull
    private static final StdSensorQuery BATTERY_NOTIF_SENSORS
            = new StdSensorQuery()
            .only(HardwareConnectorTypes.SensorType.GEAR_SELECTION)
            .only(HardwareConnectorTypes.SensorType.BIKE_POWER);

    @NonNull
    private final StdSessionManager.Listener mStdSessionManagerListener = new StdSessionManager.Listener() {

        @Override
        protected void onSessionEvent(@NonNull StdWorkoutId stdWorkoutId,
                @NonNull StdSessionManager.Event event, @Nullable String intentTag) {

            // Only STOP triggers a check; all other session events return here.
            if (event != StdSessionManager.Event.STOP) {
                return;
            }
            Log.i(TAG, "<< StdSessionManager onSessionEvent", stdWorkoutId, event);
            // Check battery in all battery notification sensors
            Array<StdSensor> stdSensors = StdSensorManager.get().getSensors(BATTERY_NOTIF_SENSORS);
            if (stdSensors.size() > 0) {
                Log.i(TAG, ">> HANDLER checkBatteryAndNotify in onSessionEvent");
                // Check after a short delay
                Handler.main(TAG).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "<< HANDLER checkBatteryAndNotify in onSessionEvent");
                        // At most one notification per stop: the loop ends at the first sensor
                        // whose level is LOW or CRITICAL.
                        for (StdSensor stdSensor : stdSensors) {
                            // First sensor that notifies wins
                            if (checkBatteryAndNotify(stdSensor)) {
                                break;
                            }
                        }
                    }
                }, 3000);
            }
        }
    };

    @NonNull
    private final StdBatteryProcessor.Listener mStdBatteryProcessorListener = new StdBatteryProcessor.Listener() {

        @Override
        protected void onLowBatteryWarning(int sensorId) {
            StdSensorManager stdSensorManager = StdSensorManager.get();
            StdSensor stdSensor = stdSensorManager.getSensor(sensorId);
            // A warning for an id the sensor manager no longer knows is logged and dropped.
            if (stdSensor == null) {
                Log.e(TAG, "<< StdBatteryProcessor onBatteryDetermined no sensor", sensorId);
            } else {
                // Goes through checkBatteryAndNotify, so the query filter and the level check
                // still apply to the warned sensor.
                checkBatteryAndNotify(stdSensor);
            }
        }
    };

    @NonNull
    private final GlobalIntentListener mTestReceiver = new GlobalIntentListener() {
        private static final String PREFIX = "com.ralrevio.bolt.service.sensor.BSensorBatteryManager.";

        private static final String SHOW_NOTIF = PREFIX + "SHOW_NOTIF";

        @Override
        protected void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(SHOW_NOTIF);
        }

        @Override
        protected void onReceive(@NonNull String action, @NonNull Intent intent) {
            if (action.equals(SHOW_NOTIF)) {
                // -1 is the default when the extra is absent, so it is treated as a missing id.
                int sensorId = intent.getIntExtra("sensorId", -1);
                if (sensorId == -1) {
                    Log.e(TAG, "onReceive invalid sensorId");
                    return;
                }
                StdSensorManager stdSensorManager = StdSensorManager.get();
                StdSensor stdSensor = stdSensorManager.getSensor(sensorId);
                if (stdSensor == null) {
                    Log.e(TAG, "onReceive sensor not found", sensorId);
                    return;
                }
                // The test path notifies without consulting the battery level.
                BNotifManager.get().notifyLowBattery(stdSensor);
            }
        }
    };

    public BSensorBatteryManager(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onStart() {
        Context context = getContext();
        mStdSessionManagerListener.start(context);
        mStdBatteryProcessorListener.start(context);
        mTestReceiver.start(context);
    }

    @Override
    protected void onStop() {
        mStdSessionManagerListener.stop();
        mStdBatteryProcessorListener.stop();
        mTestReceiver.stop();
    }

    /**
     * Returns true only when a notification was posted: the sensor must pass the query, have a
     * StdBatteryProcessor and report a lowest level of LOW or CRITICAL. For example, a bike power
     * sensor at GOOD returns false and posts nothing.
     */
    private boolean checkBatteryAndNotify(@NonNull StdSensor stdSensor) {
        if (!BATTERY_NOTIF_SENSORS.passes(stdSensor)) {
            return false;
        }

        StdBatteryProcessor stdBatteryProcessor = stdSensor.getProcessor(StdBatteryProcessor.class);
        if (stdBatteryProcessor == null) {
            return false;
        }

        Battery.BatteryLevel batteryLevel = stdBatteryProcessor.getLowestBatteryLevel();
        switch (batteryLevel) {
            case CRITICAL:
            case LOW:
                Log.i(TAG, "checkBatteryAndNotify", stdSensor, batteryLevel);
                BNotifManager.get().notifyLowBattery(stdSensor);
                return true;
            case GOOD:
                break;
            case UNKNOWN:
                break;
        }

        return false;
    }
}
