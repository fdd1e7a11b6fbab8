/*
 * Feeds the phone's built-in pressure sensor into the connector as a virtual barometer. `init`
 * registers the `BaromHelper` and subscribes `mSensorEventListener` at the configured sample
 * period. Each reading is written to a `DataLogger` with its timestamp and passed to the helper.
 * `disconnect` unsubscribes the listener and unregisters the logger that was created with the
 * object.
 */
package com.ralrevio.connector.conn.devices.internal;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.DataLogger;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.characteristics.BaromHelper;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.connections.params.BaromConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;

/**
 * Virtual barometer sensor using the phone's builtin sensors.
 */
public class BaromDevice extends BaseDevice implements CharacteristicHelper.Observer {

    @NonNull
    private static final String TAG = "BaromDevice";

    /**
     * Registered when the device is constructed, with the columns "time" and "hPa". `disconnect`
     * releases it.
     */
    @NonNull
    private final DataLogger D = DataLogger.register(TAG, "time", "hPa");

    private final SensorEventListener mSensorEventListener = new SensorEventListener() {

        /////////////////////////////////////////////////////////////////////////////////////////////
        // SensorEventListener interface
        /////////////////////////////////////////////////////////////////////////////////////////////

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Events with an empty values array are also dropped, because only `values[0]` is
            // read.
            if (event == null || event.values == null || event.values.length == 0) {
                return;
            }

            // Android reports `TYPE_PRESSURE` in hPa, which equals millibar, so the value is
            // logged and forwarded without conversion.
            final float pressureMillibar = event.values[0];
            D.write(event.timestamp, pressureMillibar);
            mHelper.onPressureChanged(pressureMillibar, event.timestamp);
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Members
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    private final BaromHelper mHelper;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public BaromDevice(@NonNull Context context, @NonNull BaromConnectionParams connectionParams, @NonNull BaseDevice.Observer observer) {
        super(context, connectionParams, observer);
        // Created after `super` returns, because the helper takes this device as its observer.
        mHelper = new BaromHelper(this);
    }

    @Override
    public void init() {
        final SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);

        // Unlike the accelerometer device, a missing service is reported through `Logger.assert_`
        // and `init` simply returns, leaving nothing registered.
        if (sensorManager == null) {
            Logger.assert_("No SensorManager");
            return;
        }

        // The helper is registered before the sensor lookup. If there is no pressure sensor, the
        // helper stays registered but never receives data.
        registerHelper(mHelper);

        final Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);

        if (sensor == null) {
            Logger.assert_("No pressure sensor");
            return;
        }

        final BaromConnectionParams connectionParams = (BaromConnectionParams) super.getConnectionParams();
        // The sample period from the params is the sampling-period argument of `registerListener`.
        sensorManager.registerListener(mSensorEventListener, sensor, connectionParams.getSamplePeriod());
    }

    @Override
    public void disconnect() {
        Log.i(TAG, "disconnect");
        final SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager != null) {
            sensorManager.unregisterListener(mSensorEventListener);
        }
        // The logger is unregistered whether or not a sensor service was found.
        DataLogger.unregister(D);
    }

    @NonNull
    @Override
    public HardwareConnectorEnums.SensorConnectionState getConnectionState() {
        // A constant state, because a built-in sensor has no connection to track.
        return HardwareConnectorEnums.SensorConnectionState.CONNECTED;
    }

    @Override
    public boolean isConnected() {
        return getConnectionState().isConnected();
    }

    @Override
    public void onNewCapabilityDetected(@NonNull Capability.CapabilityType capabilityType) {
        // Passes helper capability notices on to the device observer, naming this device.
        getObserver().onNewCapabilityDetected(this, capabilityType);
    }

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }
}
