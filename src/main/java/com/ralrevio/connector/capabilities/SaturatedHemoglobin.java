package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

public interface SaturatedHemoglobin extends Capability {
	
	/**
	 * Read the SmO2 percentage together with its optical measurement state, which reports the
	 * status the value was taken under.
	 */
	public interface Data extends Capability.Data {
		/**
		 * @return the SmO2 value
		 */
		double getSaturatedHemoglobinPercent();
	
		/**
		 * @return the SmO2 status
		 */
		@NonNull
		OpticalMeasurementState getOpticalMeasurementState();
	}
	
	public interface Listener {
		/**
		 * Called when data from the dongle has been received
		 */
		void onSaturatedHemoglobinData(@NonNull Data data);
	}
	
	void addListener(@NonNull Listener listener);
	
	void removeListener(@NonNull Listener listener);
	
	Data getSaturatedHemoglobinData();
}
