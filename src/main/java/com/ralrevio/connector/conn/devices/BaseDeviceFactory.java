/*
 * Turns a ConnectionParams into a concrete BaseDevice. It switches on the network type and, for
 * INTERNAL, switches again on the sensor type. Each branch casts the params to the subclass that
 * its device constructor or sub-factory needs. A params object whose class does not match its
 * declared type therefore throws ClassCastException. ANT and SIM creation is passed on to their
 * own factories. Unrecognised types log an assertion and return a StubDevice, so create never
 * returns null.
 */
package com.ralrevio.connector.conn.devices;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.connections.params.AccelConnectionParams;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.connections.params.BaromConnectionParams;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.GPSConnectionParams;
import com.ralrevio.connector.conn.connections.params.SIMConnectionParams;
import com.ralrevio.connector.conn.connections.params.TempConnectionParams;
import com.ralrevio.connector.conn.devices.ant.ANTDeviceFactory;
import com.ralrevio.connector.conn.devices.btle.BTLEDevice;
import com.ralrevio.connector.conn.devices.internal.AccelDevice;
import com.ralrevio.connector.conn.devices.internal.BaromDevice;
import com.ralrevio.connector.conn.devices.internal.GPSDevice;
import com.ralrevio.connector.conn.devices.internal.TempDevice;
import com.ralrevio.connector.conn.devices.sim.SIMDeviceFactory;

public abstract class BaseDeviceFactory {
	
	/**
	 * Used to create device objects based on the received ConnectionParams object
	 * 
	 * @return BaseDevice
	 */
	@NonNull
	public static BaseDevice create(@NonNull Context context, @NonNull ConnectionParams connectionParams, @NonNull BaseDevice.Observer observer) {
		
		HardwareConnectorTypes.NetworkType networkType = connectionParams.getNetworkType();
		
		switch (networkType) {
		
		// All three ANT network variants use the same ANTConnectionParams cast and the same ANT
		// sub-factory.
		case ANT:
		case ANT_PIONEER:
		case ANT_SHIMANO:
			
			ANTConnectionParams antConnectionParams = (ANTConnectionParams) connectionParams;
			return ANTDeviceFactory.create(context, antConnectionParams, observer);
			
		case BTLE:
			
			BTLEConnectionParams btleConnectionParams = (BTLEConnectionParams) connectionParams;
			return new BTLEDevice(context, btleConnectionParams, observer);
			
		case GPS:
			
			GPSConnectionParams gpsConnectionParams = (GPSConnectionParams) connectionParams;
			return new GPSDevice(context, gpsConnectionParams, observer);
			
		case SIM:
			
			SIMConnectionParams simConnectionParams = (SIMConnectionParams) connectionParams;
			return SIMDeviceFactory.create(context, simConnectionParams, observer);
			
		case INTERNAL:
			
			HardwareConnectorTypes.SensorType sensorType = connectionParams.getSensorType();
			// Internal sensors share one network type, so the sensor type picks the device class.
			switch (sensorType) {
			
			case TEMP:
				
				// Despite the variable name, the cast target is TempConnectionParams.
				TempConnectionParams internalConnectionParams = (TempConnectionParams) connectionParams;
				return new TempDevice(context, internalConnectionParams, observer);
				
			case ACCEL:
				
				AccelConnectionParams accelConnectionParams = (AccelConnectionParams) connectionParams;
				return new AccelDevice(context, accelConnectionParams, observer);
				
			case BAROM:
				
				BaromConnectionParams baromConnectionParams = (BaromConnectionParams) connectionParams;
				return new BaromDevice(context, baromConnectionParams, observer);
				
			default:
				// The assertion is logged, then a device is still returned rather than an
				// exception thrown.
				Logger.assert_("Invalid sensorType", sensorType);
				return new StubDevice(context, connectionParams, observer);
			}				
		// Every branch of the inner switch returns, so the INTERNAL case never falls through into
		// this default.
		default:
			Logger.assert_("Invalid networkType", networkType);
			return new StubDevice(context, connectionParams, observer);
		}
	}
	
	/**
	 * Fallback device for unsupported parameter types: init and disconnect do nothing. It always
	 * reports DISCONNECTED, so the inherited getRssi returns 0. Registered helpers are never sent
	 * CONNECTED at registration.
	 */
	private static class StubDevice extends BaseDevice {

		@NonNull
		private final static String TAG = "StubDevice";
		
		protected StubDevice(@NonNull Context context, @NonNull ConnectionParams connectionParams, @NonNull Observer observer) {
			super(context, connectionParams, observer);
		}

		@Override
		public void init() {}

		@Override
		public void disconnect() {}

		@NonNull
		@Override
		public HardwareConnectorEnums.SensorConnectionState getConnectionState() {
			return HardwareConnectorEnums.SensorConnectionState.DISCONNECTED;
		}

		@NonNull
		@Override
		protected String TAG() {
			return TAG;
		}
		
	}

}
