package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Temperature;

public interface TemperatureCapability extends Capability {
	
	/**
	 * Timestamps use device time in nanoseconds as a long, unlike SpeedProvider.Data, which
	 * records samples in milliseconds.
	 */
	public interface Data extends Capability.Data {
		/**
		 * @return the device time when this was set
		 */
		long getTimeNs();
		
		/**
		 * @return the temperature value
		 */
		@NonNull
		Temperature getTemperature();
	}
	
	public interface Listener {
		/**
		 * Called when data from the dongle has been received
		 */
		void onTemperatureData(@NonNull Data data);
	}
	
	void addListener(@NonNull Listener listener);
	
	void removeListener(@NonNull Listener listener);
	
	/**
	 * Marked nullable, so callers must handle a missing reading.
	 */
	@Nullable
	Data getTemperatureData();
	
}
