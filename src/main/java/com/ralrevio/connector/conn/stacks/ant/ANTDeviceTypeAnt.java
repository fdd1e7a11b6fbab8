/*
 * Holds ANT device type numbers as int constants and maps the app's sensor types onto them. Sensor
 * types with no ANT counterpart map to UNKNOWN. Any type not listed in the switch is reported
 * through an assertion log and then also returns UNKNOWN, so callers must check for UNKNOWN
 * themselves.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ANTDeviceTypeAnt {
	
    /**
     * Source-retained marker for ints that carry one of these constants; it is discarded at
     * compile time and adds no runtime check.
     */
    @Retention(RetentionPolicy.SOURCE)
	public @interface ANTDeviceTypeAntEnum{}

	/**
	 * Sentinel returned when no ANT device type applies; at 65535 it lies outside the range of
	 * every other constant here.
	 */
	public final static int UNKNOWN                     = 0xFFFF;
    public final static int ANTFS                       = 1;
    public final static int MULTI_SPORT_SPEED_DISTANCE  = 15;
    public final static int CONTROL                     = 16;
    public final static int FITNESS_EQUIPMENT           = 17;
    public final static int BLOOD_PRESSURE              = 18;
    public final static int GEOCACHE_NODE               = 19;
    public final static int LIGHT_ELECTRIC_VEHICLE      = 20;
    public final static int ACTIVITY_MONITOR            = 21;
    public final static int CONTINUOUS_GLUCOSE_MONITOR  = 23;
    public final static int CONTROL_SHARED_CHANNEL      = 27;
    public final static int RACQUET                     = 26;
    public final static int ENV_SENSOR                  = 25;
    public final static int PRESSURE_SENSOR_ARRAY       = 28;
    public final static int MUSCLE_OXYGEN               = 31;
    public final static int SHIFTING                    = 34;
    public final static int BIKE_LIGHTS                 = 35;
    public final static int BIKE_RADAR                  = 40;
    public final static int WEIGHT_SCALE                = 119;
    public final static int HEART_RATE                  = 120;
    public final static int BIKE_SPEED_CADENCE          = 121;
    public final static int BIKE_SPEED                  = 123;
    public final static int BIKE_CADENCE                = 122;
    public final static int STRIDE_SPEED_DISTANCE       = 124;
    public final static int BIKE_POWER                  = 11;
    public final static int TYRE_PRESSURE               = 48;
    public final static int SUSPENSION                  = 116;
    public final static int DROPPER_SEATPOST            = 115;
    
    /**
     * Maps a sensor type to its ANT device type; for example FOOTPOD gives STRIDE_SPEED_DISTANCE
     * (124) and GEAR_SELECTION gives SHIFTING (34).
     */
    public static int fromSensorType(@NonNull HardwareConnectorTypes.SensorType sensorType) {
        switch (sensorType) {
            case HEARTRATE:         return ANTDeviceTypeAnt.HEART_RATE;
            case BIKE_SPEED_CADENCE:return ANTDeviceTypeAnt.BIKE_SPEED_CADENCE;
            case BIKE_CADENCE:      return ANTDeviceTypeAnt.BIKE_CADENCE;
            case BIKE_SPEED:        return ANTDeviceTypeAnt.BIKE_SPEED;
            case BIKE_POWER:        return ANTDeviceTypeAnt.BIKE_POWER;
            case FOOTPOD:           return ANTDeviceTypeAnt.STRIDE_SPEED_DISTANCE;
            case GEAR_SELECTION:    return ANTDeviceTypeAnt.SHIFTING;
            case TYRE_PRESSURE:     return ANTDeviceTypeAnt.TYRE_PRESSURE;
            case MUSCLE_OXYGEN:     return ANTDeviceTypeAnt.MUSCLE_OXYGEN;
            
            // These listed types return UNKNOWN quietly, unlike the default branch, which logs.
            case BAROM:
            case TEMP:
            case DISPLAY:
            case GPS:
            case BOLT:
            case ACCEL:
            case ANCS:
            case DFU:
            case FITNESS_EQUIP: 
            	// Not found on ANT
            	return ANTDeviceTypeAnt.UNKNOWN;
            	
            // Reached only by a sensor type that is not listed above; the assertion log flags it,
            // and returning UNKNOWN keeps the caller running.
            default:            
            	Logger.assert_(sensorType);
            	return ANTDeviceTypeAnt.UNKNOWN;
        }
    }
}
