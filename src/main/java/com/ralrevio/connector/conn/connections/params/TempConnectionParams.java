package com.ralrevio.connector.conn.connections.params;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connection params for the internal temperature sensor.
 */
public class TempConnectionParams extends InternalConnectionParams {
	
    @NonNull 
    private static final Collection<Capability.CapabilityType> CAPS = Arrays.asList(Capability.CapabilityType.TemperatureCapability);
    
	/**
	 * Holds the raw Sensor type constant. It is part of getId, so the two sensor kinds get
	 * different ids.
	 */
	private final int tempSensorType; // either 7 or 13
	
	protected TempConnectionParams(@NonNull JSONObject json) throws JSONException {
		super(json);
		
		// Throws JSONException if the key is absent. The key must match the one written in toJson.
		tempSensorType = json.getInt("tempSensorType");
	}
	
	/**
	 * Constructor
	 * 
	 * @param tempSensorType 13 if uses Sensor.TYPE_AMBIENT_TEMPERATURE / 7 if uses deprecated Sensor.TYPE_TEMPERATURE
	 * @param index sensor index within sensor type
	 */
	public TempConnectionParams(int tempSensorType, int index) {
		super(HardwareConnectorTypes.SensorType.TEMP, "TEMPERATURE SENSOR", index);
		
		this.tempSensorType = tempSensorType;
	}

	@NonNull
	@Override
	public String getId() {
		// For example, 13 (Sensor.TYPE_AMBIENT_TEMPERATURE) gives "INTERNAL_TEMPERATURE_13".
		return "INTERNAL_TEMPERATURE_" + tempSensorType;
	}

	@NonNull
	@Override
	public ProductType getProductType() {
		return ProductType.INTERNAL_TEMPERATURE;
	}
	
	/** @return 13 for Sensor.TYPE_AMBIENT_TEMPERATURE / 7 for deprecated Sensor.TYPE_TEMPERATURE */
	public int getTempSensorType() {
		return tempSensorType;
	}

	@Override
	public String toString() {
		return "TempConnectionParams [" + super.toString() + "]";
	}

	@Override
	@NonNull
	protected Collection<Capability.CapabilityType> getExpectedCapabilities() {
		return CAPS;
	}

	@NonNull
	@Override
    protected JSONObject toJson() throws JSONException {
		JSONObject json = super.toJson();
		
		json.put("tempSensorType", tempSensorType);
		
		return json;
    }

	/**
	 * @return connection params if temperature sensor detected, null otherwise
	 */
	@Nullable
	public static TempConnectionParams create(@NonNull Context context) {
		SensorManager SM = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if (SM != null) {
			// getDefaultSensor returns null when the device has no sensor of this type. Only the
			// deprecated type is checked here; createAmbient checks the other one.
			if (SM.getDefaultSensor(Sensor.TYPE_TEMPERATURE) != null) {
				// Both factories always pass index 3.
				return new TempConnectionParams(Sensor.TYPE_TEMPERATURE, 3);
			}
		}
		
		return null;
	}
	
	/**
	 * This function will get the ambient temperature sensor if available
	 * 
	 * @return connection params if ambient temperature sensor detected, null otherwise
	 */
	@Nullable
	public static TempConnectionParams createAmbient(@NonNull Context context) {
		SensorManager SM = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if (SM != null) {
			if (SM.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE) != null) {
				return new TempConnectionParams(Sensor.TYPE_AMBIENT_TEMPERATURE, 3);
			}
		}
		
		return null;
	}
}
