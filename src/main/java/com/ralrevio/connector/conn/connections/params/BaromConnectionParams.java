/*
 * Connection parameters for the device's built-in barometer, which expects only PressureCapability
 * and always reports the id INTERNAL_BAROMETER. The static create method asks the system sensor
 * service for a default pressure sensor and builds an instance only when one exists, returning
 * null otherwise.
 */
package com.ralrevio.connector.conn.connections.params;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class BaromConnectionParams extends InternalConnectionParams {

    /**
     * Fixed list returned by getExpectedCapabilities instead of the product capability lookup.
     */
    @NonNull
    private final static Collection<CapabilityType> CAPS = Arrays.asList(
            CapabilityType.PressureCapability);

    // ---------------------------------------------------------------------------------------------

    public BaromConnectionParams(int idx) {
        super(SensorType.BAROM, "BAROMETER", idx);
    }

    protected BaromConnectionParams(@NonNull JSONObject json) throws JSONException {
        super(json);
    }

    @NonNull
    @Override
    public ProductType getProductType() {
        return ProductType.INTERNAL_BAROMETER;
    }

    @NonNull
    @Override
    protected Collection<CapabilityType> getExpectedCapabilities() {
        return CAPS;
    }

    @NonNull
    @Override
    protected JSONObject toJson() throws JSONException {
        return super.toJson();
    }

    /**
     * Returns null both when the sensor service is unavailable and when it has no default pressure
     * sensor; idx is passed unchanged to the superclass constructor.
     */
    public static @Nullable BaromConnectionParams create(@NonNull Context context, int idx) {
        final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            final Sensor pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
            if (pressureSensor != null) {
                return new BaromConnectionParams(idx);
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------


    @Override
    public String toString() {
        return "BaromConnectionParams [" + super.toString() + "]";
    }

    @NonNull
    @Override
    public String getId() {
        // The id does not include idx, so every instance reports the same id.
        return "INTERNAL_BAROMETER";
    }
}
