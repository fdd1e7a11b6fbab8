/*
 * Feeds a built-in phone temperature sensor into the connector as a virtual device. The sensor
 * type and sample period come from `TempConnectionParams`. `init` registers the `TempHelper` and
 * subscribes `mSensorEventListener`, which forwards the first event value with its timestamp to
 * the helper. `disconnect` removes the same listener instance.
 */
package com.ralrevio.connector.conn.devices.internal;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Log;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.characteristics.TempHelper;
import com.ralrevio.connector.conn.connections.params.TempConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;

/**
 * Virtual temperature sensor using the phone's builtin sensors.
 */
public class TempDevice extends BaseDevice implements CharacteristicHelper.Observer {

    @NonNull
    private static final String TAG = "TempDevice";

    /**
     * Held in a field so that `disconnect` unregisters the exact instance `init` subscribed.
     */
    private final SensorEventListener mSensorEventListener = new SensorEventListener() {

        /////////////////////////////////////////////////////////////////////////////////////////////
        // SensorEventListener interface
        /////////////////////////////////////////////////////////////////////////////////////////////

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event == null || event.values == null) {
                return;
            }

            // The first float value is widened to double before it reaches the helper.
            final double tempRaw = event.values[0];
            mHelper.onTempChanged(tempRaw, event.timestamp);
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Members
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    private final TempHelper mHelper;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public TempDevice(@NonNull Context context, @NonNull TempConnectionParams connectionParams, @NonNull BaseDevice.Observer observer) {
        super(context, connectionParams, observer);
        // Built after `super` returns, because the helper reports back to this device as its
        // observer.
        mHelper = new TempHelper(this);
    }

    @Override
    public void init() {
        final SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);

        // Without a sensor service, `init` quietly does nothing: no helper and no listener are
        // registered.
        if (sensorManager == null) {
            return;
        }

        final TempConnectionParams connectionParams = (TempConnectionParams) super.getConnectionParams();
        // The sensor type is taken from the params rather than fixed, so the caller chooses which
        // temperature sensor is read.
        final Sensor tempSensor = sensorManager.getDefaultSensor(connectionParams.getTempSensorType());

        // Registered before the listener, so the helper exists before any reading can be
        // delivered.
        registerHelper(mHelper);

        // The sample period from the params is the sampling-period argument of `registerListener`.
        sensorManager.registerListener(mSensorEventListener, tempSensor, connectionParams.getSamplePeriod());
    }

    @Override
    public void disconnect() {
        Log.i(TAG, "disconnect");
        final SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);

        // With no sensor service, only the log line above runs.
        if (sensorManager == null) {
            return;
        }

        sensorManager.unregisterListener(mSensorEventListener);
    }

    @NonNull
    @Override
    public HardwareConnectorEnums.SensorConnectionState getConnectionState() {
        // A constant, because a built-in sensor has no connection to lose. `isConnected` is
        // derived from it.
        return HardwareConnectorEnums.SensorConnectionState.CONNECTED;
    }

    @Override
    public boolean isConnected() {
        return getConnectionState().isConnected();
    }

    @Override
    public void onNewCapabilityDetected(@NonNull Capability.CapabilityType capabilityType) {
        // Forwards helper capability notices to the device observer with this device as the
        // source.
        getObserver().onNewCapabilityDetected(this, capabilityType);
    }

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }
}
