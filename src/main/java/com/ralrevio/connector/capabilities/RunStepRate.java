package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimePeriod;

public interface RunStepRate extends Capability {
	
	/**
	 * Accumulated steps are a double because increments may be fractional. Totals can therefore be
	 * non-integer, unlike the long count in RunSteps.
	 */
	public interface Data extends Capability.Data {
		/**
		 * @return the total incremental number of steps ever accumulated (not always an integer number)
		 */
		double getAccumulatedSteps();
	
		/**
		 * @return the time period over which the run step rate accumulator was active
		 */
		@NonNull
		TimePeriod getAccumulationPeriod();
	
		/**
		 * @return the avg number of steps per minute
		 */
		@NonNull
		Rate getAvgStepRate();

		/**
		 * @return the current step rate
		 */
		@NonNull
		Rate getStepRate();
	}
	
	public interface Listener {
		/**
		 * Delivers each new Data. Reset notices come separately through onRunStepRateDataReset.
		 */
		void onRunStepRateData(@NonNull Data data);
		
		/**
		 * Called when the accumulators are reset
		 */
		void onRunStepRateDataReset();
	}
	
	/**
	 * Reset the accumulators to start
	 */
	void resetRunStepRateData();
	
	void addListener(@NonNull Listener listener);
	
	void removeListener(@NonNull Listener listener);
	
	Data getRunStepRateData();
	
}
