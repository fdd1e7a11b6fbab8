package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.TimePeriod;

public interface RunSteps extends Capability {
	
	/**
	 * Whole-step counterpart of RunStepRate.Data. The count is a long, so it never holds
	 * fractional steps.
	 */
	public interface Data extends Capability.Data {
		/**
		 * @return the total number of steps ever accumulated
		 */
		long getAccumulatedSteps();
	
		/**
		 * @return the time period over which the run step accumulator was active
		 */
		@NonNull
		TimePeriod getAccumulationPeriod();
	}
	
	public interface Listener {
		void onRunStepsData(@NonNull Data data);
		
		/**
		 * Called when the accumulators are reset
		 */
		void onRunStepsDataReset();
	}

	/**
	 * Listeners learn of the reset through onRunStepsDataReset.
	 */
	void resetRunStepsData();

	void addListener(@NonNull Listener listener);
	
	void removeListener(@NonNull Listener listener);
	
	Data getRunStepsData();
	
}
