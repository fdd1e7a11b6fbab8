/*
 * Turns DWE packets into temperature and pressure readings and, from the pressure, an elevation,
 * serving both the Environment and the Elevation capability. processPacket stores each new reading
 * and posts it to listeners through mCallbackHandler. Elevation is derived against a standard
 * pressure, which is read lazily from private SharedPreferences and replaced by
 * calibrateElevation. The latest readings and the standard pressure live together in ML and are
 * only accessed while holding its lock.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.ElevationHelper;
import com.ralrevio.common.datatypes.Pressure;
import com.ralrevio.common.datatypes.Temperature;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.Elevation;
import com.ralrevio.connector.capabilities.Environment;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dwe.DWE_Packet;

import java.util.concurrent.CopyOnWriteArraySet;

public class DWE_Helper extends CharacteristicHelper implements Elevation, Environment {
	private static final Logger L = new Logger("DWE_Helper");

	/**
	 * Copy-on-write sets let listeners be added or removed while a posted notification iterates.
	 * The iteration works on a snapshot, and adding the same listener twice has no effect.
	 */
	private final CopyOnWriteArraySet<Elevation.Listener> mElevListeners = new CopyOnWriteArraySet<>();
	private final CopyOnWriteArraySet<Environment.Listener> mEnvListeners = new CopyOnWriteArraySet<>();

	private final SharedPreferences mPrefs;
	
	/**
	 * Every field here is read and written only inside synchronized (ML) in this class.
	 */
	private static class MustLock {
		Elevation.Data elevData;
		Environment.Data envData;
		Pressure savedStandardPressure;
	}

	private final MustLock ML = new MustLock();
	protected final Handler mCallbackHandler = Handler.main("DWE_Helper");
	
	private static class EnvironmentData extends CapabilityData implements Environment.Data {
		@Nullable private final Temperature temperature;
		@Nullable private final Pressure pressure;
		/**
		 * Either value may be null, because the packet can lack a temperature or a pressure.
		 */
		public EnvironmentData(long timeMs, @Nullable Temperature temperature, @Nullable Pressure pressure) {
			super(timeMs);
			this.temperature = temperature;
			this.pressure = pressure;
		}
		@Nullable @Override
		public Temperature getTemperature() {
			return temperature;
		}
		@Nullable @Override
		public Pressure getPressure() {
			return pressure;
		}
		@Override
		public String toString() {
			return "EnvironmentData [tempe=" + temperature + " pressure=" + pressure + " " + getTimeMs() + "]";
		}
	}
	
	private static class ElevationData extends CapabilityData implements Elevation.Data {
		@NonNull private final Distance elevation;
		public ElevationData(long timeMs, @NonNull Distance elevation) {
			super(timeMs);
			this.elevation = elevation;
		}
		@Override @NonNull
		public Distance getElevation() {
			return elevation;
		}
		@Override
		public String toString() {
			return "ElevationData [" + elevation + " " + getTimeMs() + "]";
		}
	}
	
	public DWE_Helper(@NonNull Context context, @NonNull Observer observer) {
		super(observer);
		mPrefs = context.getSharedPreferences("DWE_Helper", Context.MODE_PRIVATE);
	}
	
	@Override
	public void addListener(@NonNull Elevation.Listener listener) {
		mElevListeners.add(listener);
	}
	
	@Override
	public void addListener(@NonNull Environment.Listener listener) {
		mEnvListeners.add(listener);
	}

	@Override
	public boolean calibrateElevation(@NonNull Distance currentElevation) {
		if (currentElevation == null) throw new IllegalArgumentException("currentElevation cannot be null");
		
		L.i("calibrateElevation currentElevation=", currentElevation);
		
		boolean success = true;
		
		// Calibration needs the latest reading to include a pressure. Otherwise it returns false
		// and leaves the stored standard pressure unchanged.
		final Environment.Data envData = getEnvironmentData();
		if (envData != null) {
			final Pressure pressure = envData.getPressure();
			if (pressure != null) {
				synchronized (ML) {
					// The new value replaces the cached one, so the next packet's elevation uses
					// it directly. Readings already stored are not recomputed.
					ML.savedStandardPressure = ElevationHelper.calcStandardPressure(pressure, currentElevation);
					// The value is saved as a decimal string in N/m² under "standardPressure",
					// where getSavedStandardPressure reads it back after a restart.
					mPrefs.edit().putString("standardPressure", Double.toString(ML.savedStandardPressure.asNewtonPerMeterSquared())).apply();
					L.i("calibrateElevation new standardPressure=", ML.savedStandardPressure);
				}				
			} else {
				L.w("calibrateElevation cannot calibrate at this time (no pressure)");
				success = false;
			}
		} else {
			L.w("calibrateElevation cannot calibrate at this time (no env data)");
			success = false;
		}
		
		return success;
	}

	/**
	 * Returns null until a packet with a pressure has been processed.
	 */
	@Override
	public Elevation.Data getElevationData() {
		final Elevation.Data elevationData;
		synchronized (ML) {
			elevationData = ML.elevData;
		}
		return elevationData;
	}
	
	@Override
	public Environment.Data getEnvironmentData() {
		final Environment.Data environmentData;
		synchronized (ML) {
			environmentData = ML.envData;
		}
		return environmentData;
	}
	
	@Override
	public void processPacket(@NonNull Packet packet) {
		switch (packet.getType()) {
		case DWE_Packet: {
			synchronized (ML) {
				final DWE_Packet pkt = (DWE_Packet) packet;

				final Temperature temperature;
				final Double tempDeg = pkt.getTemperatureDegC();
				if (tempDeg != null) {
					temperature = Temperature.fromDegreesCelcius(tempDeg);
				} else {
					temperature = null;
				}
				
				final Pressure pressure;
				final Double pressureDbl = pkt.getPressureNpM2();
				if (pressureDbl != null) {
					pressure = Pressure.fromNewtonPerMeterSquared(pressureDbl);
				} else {
					pressure = null;
				}
				
				final long timeMs = packet.getTimeMs();
				
				// Environmental Data
				ML.envData = new EnvironmentData(timeMs, temperature, pressure);
				// The capability is registered again on every DWE packet, after its data is set.
				notifyEnvironmentData(ML.envData);
				registerCapability(CapabilityType.Environment);

				// Elevation is updated only when the packet has a pressure. Otherwise the previous
				// elevation stays, and it can be older than the environment reading.
				if (pressure != null) {
					// getSavedStandardPressure also locks ML; the lock is reentrant, so calling it
					// from inside this block is fine.
					final Distance elevation = ElevationHelper.calcElevationFromPressure(pressure, getSavedStandardPressure());
					
					// Elevation Data
					ML.elevData = new ElevationData(timeMs, elevation);
					notifyElevationData(ML.elevData);
					registerCapability(CapabilityType.Elevation);
				}
			}
		} break;
		default:
			break;
		}
	}
	
	@Override
	public void removeListener(@NonNull Elevation.Listener listener) {
		mElevListeners.remove(listener);
	}
	
	@Override
	public void removeListener(@NonNull Environment.Listener listener) {
		mEnvListeners.remove(listener);
	}
	
	private Pressure getSavedStandardPressure() {
		synchronized (ML) {
			if (ML.savedStandardPressure == null) {
				// If nothing has been saved, the default standard pressure is used. The result is
				// cached in ML, so the preferences are read at most once until calibrateElevation
				// replaces the value.
				final double savedStandardPressure = Double.parseDouble(mPrefs.getString("standardPressure", Double.toString(ElevationHelper.DEFAULT_STD_PRESSURE.asNewtonPerMeterSquared())));
				ML.savedStandardPressure = Pressure.fromNewtonPerMeterSquared(savedStandardPressure);
			}
			return ML.savedStandardPressure;
		}
	}
	
	private void notifyElevationData(final Elevation.Data data) {
		L.v("notifyElevationData", data);
		if (!mElevListeners.isEmpty()) { // WARNING: unsynchronized
			// The reading is passed as a final parameter, so listeners get this exact reading even
			// if ML has changed by the time the runnable runs.
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (Elevation.Listener listener : mElevListeners) {
						listener.onElevationData(data);
					}
				}
			});
		}
	}
	
	private void notifyEnvironmentData(final Environment.Data data) {
		L.v("notifyEnvironmentData", data);
		if (!mEnvListeners.isEmpty()) { // WARNING: unsynchronized
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (Environment.Listener listener : mEnvListeners) {
						listener.onEnvironmentData(data);
					}
				}
			});
		}
	}

	@Override
	protected void clearListeners() {
		mEnvListeners.clear();
		mElevListeners.clear();
	}
}
