/*
 * Describes the phone's built-in accelerometer as connection parameters. create first checks that
 * the system reports an accelerometer and only then builds an instance. The class fixes the
 * product type, the id and a single expected capability, and leaves stored fields and JSON
 * handling to InternalConnectionParams.
 */
package com.ralrevio.connector.conn.connections.params;

import static com.ralrevio.connector.HardwareConnectorTypes.SensorType.ACCEL;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.connector.capabilities.Capability.CapabilityType;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class AccelConnectionParams extends InternalConnectionParams {

    /**
     * Shared fixed-size list returned to every instance; calling add or remove on it throws
     * UnsupportedOperationException.
     */
    @NonNull
    private static final Collection<CapabilityType> CAPS = Arrays.asList(CapabilityType.Accelerometer);

    /**
     * Passes the ACCEL sensor type and a fixed name to the parent together with the given
     * androidId.
     */
    public AccelConnectionParams(int androidId) {
        super(ACCEL, "ACCELEROMETER", androidId);
    }

    /**
     * Rebuilds from JSON previously written by toJson; this class adds no fields of its own.
     */
    protected AccelConnectionParams(@NonNull JSONObject params) throws JSONException {
        super(params);
    }

    @NonNull
    @Override
    public ProductType getProductType() {
        return ProductType.INTERNAL_ACCELEROMETER;
    }

    @NonNull
    @Override
    protected Collection<CapabilityType> getExpectedCapabilities() {
        return CAPS;
    }

    @Override
    @NonNull
    protected JSONObject toJson() throws JSONException {
        return super.toJson();
    }

    /**
     * Returns null when no SensorManager is available or when no default accelerometer exists, so
     * callers must check for null.
     */
    @Nullable
    public static AccelConnectionParams create(@NonNull Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (sensor != null) {
                // Every instance built this way carries androidId 3.
                return new AccelConnectionParams(3);
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "AccelConnectionParams [" + super.toString() + "]";
    }

    /**
     * Fixed id, so every accelerometer instance reports the same id whatever its androidId.
     */
    @Override
    @NonNull
    public String getId() {
        return "INTERNAL_ACCELEROMETER";
    }

}
