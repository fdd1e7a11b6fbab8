/*
 * Converts the connector's sensor types into integer ANT+ device-type codes. A source-only IntDef
 * limits annotated ints to the constants listed. fromSensorType is a single switch: matched sensor
 * types return their code, and every other type returns UNKNOWN.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ANTDeviceTypeAntPlus {

	/**
	 * SOURCE retention keeps the annotation out of the compiled class, so only lint checks it.
	 */
	@Retention(RetentionPolicy.SOURCE)
	@IntDef({UNKNOWN, BIKE_POWER, BIKE_CADENCE, BIKE_SPEED_CADENCE, BIKE_SPEED, STRIDE_SPEED_DISTANCE, 
		HEART_RATE, MUSCLE_OXYGEN, FITNESS_EQUIPMENT, SHIFTING, TYRE_PRESSURE})
	public @interface ANTDeviceTypeAntPlusEnum {}

	/**
	 * 65535 is the largest unsigned 16-bit value and sits apart from every other code here.
	 */
	public static final int UNKNOWN = 65535;
	public static final int BIKE_POWER = 11;
	public static final int BIKE_CADENCE = 122;
	public static final int BIKE_SPEED_CADENCE = 121;
	public static final int BIKE_SPEED = 123;
	public static final int STRIDE_SPEED_DISTANCE = 124;
	public static final int HEART_RATE = 120;
	public static final int MUSCLE_OXYGEN = 31;
	public static final int FITNESS_EQUIPMENT = 17;
	public static final int SHIFTING = 34;
	public static final int TYRE_PRESSURE = 48;

	public static @ANTDeviceTypeAntPlusEnum int fromSensorType(@NonNull HardwareConnectorTypes.SensorType sensorType) {
		switch (sensorType) {
			case BIKE_POWER:		return BIKE_POWER;
			case BIKE_SPEED:		return BIKE_SPEED;
			case BIKE_CADENCE:		return BIKE_CADENCE;
			case BIKE_SPEED_CADENCE:return BIKE_SPEED_CADENCE;
			// FOOTPOD maps to STRIDE_SPEED_DISTANCE (124), and GEAR_SELECTION below maps to
			// SHIFTING (34).
			case FOOTPOD:			return STRIDE_SPEED_DISTANCE;
			case HEARTRATE:			return HEART_RATE;
			case MUSCLE_OXYGEN:		return MUSCLE_OXYGEN;
			case GEAR_SELECTION:	return SHIFTING;
			case TYRE_PRESSURE:		return TYRE_PRESSURE;

			case ACCEL:
			case ANCS:
			case BOLT:
			case BAROM:
			case DISPLAY:
			case DFU:
			case GPS:
			case HEADWIND:
			case FITNESS_EQUIP:
			case TEMP:
				return UNKNOWN;

			// Any sensor type not named above goes through Logger.assert_ and still returns
			// UNKNOWN instead of throwing.
			default:
				Logger.assert_(sensorType);
				return UNKNOWN;
		}
	}
}
