/*
 * Gathers temperature readings for three thermal zones from global broadcast intents, plus
 * pressure and temperature values from the device's sensors, and logs them all together on each
 * update. start broadcasts a request action after the superclass starts; onReceive stores each
 * valid zone reading, and the first one also registers the two sensor listeners. Both sensor
 * listeners ignore events that arrive within 10 seconds of the last value they accepted. stop
 * unregisters the sensor listeners before the superclass stops. All readings are nullable fields
 * that stay null until their first value arrives.
 */
package com.ralrevio.bolt.service.sys;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.intents.GlobalIntentListener;
import com.ralrevio.common.log.Logger;

import java.util.concurrent.TimeUnit;

public class BThermalListener extends GlobalIntentListener {

    @NonNull
    private final static String PREFIX = "com.ralrevio.bolt.system.thermal.";

    /**
     * Only these three actions are added to the filter, and each carries its reading in the float
     * extra "tmpDeg".
     */
    private final static String THERMAL_ZONE_1 = PREFIX + "thermal_zone_1";
    private final static String THERMAL_ZONE_2 = PREFIX + "thermal_zone_2";
    private final static String THERMAL_ZONE_3 = PREFIX + "thermal_zone_3";

    /**
     * Broadcast once from start and never added to the filter, so this listener sends it but does
     * not receive it.
     */
    private final static String REQUEST_ALL = PREFIX + "request_all";

    /**
     * Guards against registering twice. It is set true even when neither sensor exists, so a
     * missing sensor is not looked up again until stopSensors clears the flag.
     */
    private boolean mSensorsRegistered;

    @NonNull
    private static final Logger L = new Logger("BThermalListener");

    //==============================================================================================

    private Float mZone1 = null;
    private Float mZone2 = null;
    private Float mZone3 = null;

    /**
     * Written only by the sensor listeners below. Until then logValues prints "null" for these
     * values.
     */
    private Float mPressureMillibar = null;
    private Float mTempDeg = null;

    @NonNull
    private final SensorEventListener mBaromListener = new SensorEventListener() {
        // Uptime of the last accepted event. It moves only when a value is stored, so dropped
        // events do not push the 10,000 ms window forward.
        long lastEventMs = 0;

        @Override
        public void onSensorChanged(SensorEvent event) {
            if ((event == null) || (event.values == null) || (event.values.length == 0)) {
                return;
            }

            if (!TimePeriod.upTimeHasElapsed(lastEventMs, 10000)) {
                return;
            }

            // For TYPE_PRESSURE, values[0] is the pressure in hPa, which equals millibar.
            mPressureMillibar = event.values[0];
            lastEventMs = TimePeriod.upTimeMs();
            logValues();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    @NonNull
    private final SensorEventListener mTempListener = new SensorEventListener() {
        // Works the same way as the pressure listener's field, but keeps its own window, so the
        // two throttles are independent.
        long lastEventMs = 0;

        @Override
        public void onSensorChanged(SensorEvent event) {
            if ((event == null) || (event.values == null) || (event.values.length == 0)) {
                return;
            }

            if (!TimePeriod.upTimeHasElapsed(lastEventMs, 10000)) {
                return;
            }

            mTempDeg = event.values[0];
            lastEventMs = TimePeriod.upTimeMs();
            logValues();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    //==============================================================================================

    @Override
    public void start(@NonNull Context context) {
        super.start(context);
        // Sent after super.start, so the listener is presumably already registered when replies to
        // the request arrive.
        Intent intent = new Intent(REQUEST_ALL);
        L.i("start sending", REQUEST_ALL);
        sendGlobalBroadcast(context, intent);
    }

    @Override
    public void stop() {
        L.i("stop");
        // stopSensors needs getStartContext to be non-null to reach the SensorManager, so sensors
        // are unregistered before super.stop.
        stopSensors();
        super.stop();
    }

    @Override
    protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
        // A missing extra returns the Float.MAX_VALUE default, so such an intent is dropped
        // without logging. A real reading equal to MAX_VALUE would be dropped the same way.
        float tmpDeg = intent.getFloatExtra("tmpDeg", Float.MAX_VALUE);

        if (tmpDeg == Float.MAX_VALUE)
            return;

        // An action other than these three changes no zone but still logs and still checks the
        // sensors.
        if (action.equals(THERMAL_ZONE_1))
            mZone1 = tmpDeg;
        else if (action.equals(THERMAL_ZONE_2))
            mZone2 = tmpDeg;
        else if (action.equals(THERMAL_ZONE_3))
            mZone3 = tmpDeg;

        logValues();

        // The first valid zone reading registers the sensors. After that, checkStartSensors
        // returns at its first check.
        checkStartSensors();
    }

    @Override
    protected final void populateFilter(@NonNull IntentFilter filter) {
        filter.addAction(THERMAL_ZONE_1);
        filter.addAction(THERMAL_ZONE_2);
        filter.addAction(THERMAL_ZONE_3);
    }

    //==============================================================================================

    private void checkStartSensors() {
        if (mSensorsRegistered)
            return;

        Context context = getStartContext();

        if (context == null) {
            L.e("checkStartSensors no context");
            return;
        }

        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager == null) {
            L.e("checkStartSensors no SensorManager");
            return;
        }

        // The sampling period is in microseconds: TimeUnit gives 10 s = 10,000,000 µs, which fits
        // in an int.
        Sensor pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);

        if (pressureSensor != null) {
            sensorManager.registerListener(mBaromListener, pressureSensor,
                    (int) TimeUnit.SECONDS.toMicros(10));
        } else {
            L.e("checkStartSensors no sensor TYPE_PRESSURE");
        }

        Sensor tempSensor = sensorManager.getDefaultSensor(Sensor.TYPE_TEMPERATURE);

        if (tempSensor != null) {
            sensorManager.registerListener(mTempListener, tempSensor,
                    (int) TimeUnit.SECONDS.toMicros(10));
        } else {
            L.e("checkStartSensors no sensor TYPE_TEMPERATURE");
        }

        // The flag is set even if both getDefaultSensor calls returned null.
        mSensorsRegistered = true;
    }

    private void logValues() {
        L.v("logValues deg1=" + mZone1, "deg2=" + mZone2, "deg3=" + mZone3,
                "mbar=" + mPressureMillibar, "degC=" + mTempDeg);
    }

    private void stopSensors() {
        Context context = getStartContext();

        if (context == null) {
            L.e("stopSensors no context");
            return;
        }

        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager == null) {
            L.e("stopSensors no SensorManager");
            return;
        }

        L.i("stopSensors");

        // Both listeners are unregistered even if only one was registered, or none; any exception
        // is caught in unregisterListener.
        unregisterListener(sensorManager, mBaromListener);
        unregisterListener(sensorManager, mTempListener);
        mSensorsRegistered = false;
    }

    private void unregisterListener(@NonNull SensorManager sensorManager, @NonNull SensorEventListener sensorEventListener) {
        // Catching here lets the second unregister and the flag reset in stopSensors still run.
        try {
            sensorManager.unregisterListener(sensorEventListener);
        } catch (Exception e) {
            L.e("unregisterListener Exception", e);
            e.printStackTrace();
        }
    }

}
