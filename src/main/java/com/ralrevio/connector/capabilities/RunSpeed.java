package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Running speed. Data holds both the current speed and the average over the accumulation period,
 * and listeners hear separately when the accumulators reset.
 */
public interface RunSpeed extends Capability {

	public interface Data extends Capability.Data {
		/**
		 * @return the total accumulated distance
		 */
		@NonNull
		Distance getAccumulatedDistance();

		/**
		 * @return the time period over which the run speed accumulator was active
		 */
		@NonNull
		TimePeriod getAccumulationPeriod();

		/**
		 * @return the avg speed over the time period
		 */
		@NonNull
		Speed getAvgSpeed();
		
		/**
		 * @return the current device speed
		 */
		@NonNull
		Speed getSpeed();
	}

	public interface Listener {
		/**
		 * Called when new calculated speed data is available
		 */
		void onRunSpeedData(@NonNull Data data);

		/**
		 * Called when the accumulators are reset
		 */
		void onRunSpeedDataReset();
	}

	/**
	 * Listeners learn of the reset through onRunSpeedDataReset.
	 */
	void resetRunSpeedData();

	void addListener(@NonNull Listener listener);

	void removeListener(@NonNull Listener listener);

	/**
	 * @return data from the last onRunSpeedData callback or null
	 */
	Data getRunSpeedData();

}
