package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Accumulated run distance plus the period it covers. Listeners get each new Data and a separate
 * notice when the accumulators are reset.
 */
public interface RunDistance extends Capability {
	
	public interface Data extends Capability.Data {
		/**
		 * @return the accumulated number of meters
		 */
		@NonNull
		Distance getAccumulatedDistance();
	
		/**
		 * @return the time period over which the run distance accumulator was active
		 */
		@NonNull
		TimePeriod getAccumulationPeriod();
	}
	
	public interface Listener {
		/**
		 * Called when data from the dongle has been received
		 */
		void onRunDistanceData(@NonNull Data data);
		
		/**
		 * Called when the accumulators are reset
		 */
		void onRunDistanceDataReset();
	}

	/**
	 * Reset the accumulators to start
	 */
	void resetRunDistanceData();
	
	void addListener(@NonNull Listener listener);
	
	void removeListener(@NonNull Listener listener);
	
	/**
	 * This getter carries no nullability annotation, so callers should treat the result as
	 * possibly null.
	 */
	Data getRunDistanceData();
	
}
