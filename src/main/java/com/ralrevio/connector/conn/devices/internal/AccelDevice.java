/*
 * Feeds the phone's built-in accelerometer into the connector as a virtual device. `init` looks up
 * the sensor, registers the `AccelHelper` and subscribes `mSensorEventListener` at the sample
 * period from the connection params. Each sensor event is split into the raw vector and a
 * gravity-removed vector, and both go to the helper. Capability notices from the helper go back
 * out through the device observer. `disconnect` unsubscribes the same listener instance.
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
import com.ralrevio.connector.conn.characteristics.AccelHelper;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.connections.params.AccelConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;

/**
 * Virtual accelerometer sensor using the phone's builtin sensors.
 */
public class AccelDevice extends BaseDevice implements CharacteristicHelper.Observer {

    @NonNull
    private static final String TAG = "AccelDevice";

    /**
     * Kept in a field so that `disconnect` can pass the very instance that `init` registered to
     * `unregisterListener`.
     */
    private final SensorEventListener mSensorEventListener = new SensorEventListener() {

        /////////////////////////////////////////////////////////////////////////////////////////////
        // SensorEventListener interface
        /////////////////////////////////////////////////////////////////////////////////////////////

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        // The gravity estimate lives in the listener and persists across events. It starts at
        // zero, so the first outputs are mostly gravity: a first z sample of 9.8 gives gravity
        // 1.96 and filtered 7.84.
        @NonNull
        final float[] gravity = new float[3];

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event == null || event.values == null) {
                return;
            }

            // This is the simple way to remove gravity (low-pass filter)

            final float alpha = 0.8f;
            // Low-pass step: each axis keeps 80% of the previous estimate and takes 20% of the new
            // sample, so the estimate settles towards the steady gravity component over several
            // events.
            gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
            gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
            gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];

            final float[] accelRaw = new float[]{
                    event.values[0],
                    event.values[1],
                    event.values[2]};

            // Subtracting the low-passed gravity from the raw sample leaves only quick changes.
            // With the estimate at 9.8 on z and a raw z of 10.3, filtered z is 0.5.
            final float[] accelFiltered = new float[]{
                    event.values[0] - gravity[0],
                    event.values[1] - gravity[1],
                    event.values[2] - gravity[2]};

            // The event timestamp is passed through unchanged, so the helper gets SensorEvent's
            // nanosecond clock.
            mHelper.onAccelerometerChanged(accelRaw, accelFiltered, event.timestamp);
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Members
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    private final AccelHelper mHelper = new AccelHelper(this);

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public AccelDevice(@NonNull Context context, @NonNull AccelConnectionParams connectionParams,
                       @NonNull BaseDevice.Observer observer) {
        super(context, connectionParams, observer);
    }

    @Override
    public void init() {
        final SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);

        // A missing sensor service or accelerometer aborts `init` with an AssertionError, before
        // the helper or listener is registered.
        if (sensorManager == null) {
            throw new AssertionError();
        }

        final Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        if (accelerometer == null) {
            throw new AssertionError();
        }

        // The helper is registered before the listener, so it is in place before the first sensor
        // callback can arrive.
        registerHelper(mHelper);

        // The cast relies on the constructor having been given `AccelConnectionParams`. The sample
        // period goes straight to `registerListener` as its sampling-period argument.
        final AccelConnectionParams connectionParams = (AccelConnectionParams) super.getConnectionParams();
        sensorManager.registerListener(mSensorEventListener, accelerometer, connectionParams.getSamplePeriod());
    }

    @Override
    public void disconnect() {
        Log.i(TAG, "disconnect");

        final SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);

        // Without a sensor service there is nothing to unregister, and the method only logs.
        if (sensorManager != null) {
            sensorManager.unregisterListener(mSensorEventListener);
        }
    }

    @NonNull
    @Override
    public HardwareConnectorEnums.SensorConnectionState getConnectionState() {
        // A built-in sensor has no link to lose, so the state is a constant and `isConnected`
        // derives from it.
        return HardwareConnectorEnums.SensorConnectionState.CONNECTED;
    }

    @Override
    public boolean isConnected() {
        return getConnectionState().isConnected();
    }

    @Override
    public void onNewCapabilityDetected(@NonNull Capability.CapabilityType capabilityType) {
        // Relays a capability found by the helper to the device observer, with this device as the
        // source.
        getObserver().onNewCapabilityDetected(this, capabilityType);
    }

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }
}
