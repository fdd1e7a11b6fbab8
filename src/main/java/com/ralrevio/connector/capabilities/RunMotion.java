package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Motion metrics from a running sensor. Data holds the lifetime step count alongside per-stride
 * averages for vertical oscillation, ground contact time and step rate.
 */
public interface RunMotion extends Capability {
	
	public interface Data extends Capability.Data {
		/**
		 * @return the total number of steps ever accumulated
		 */
		long getMotionCount();

		/**
		 * @return the device time when this was set
		 */
		@NonNull
		TimeInstant getMotionDeviceTime();

		/**
		 * @return the power/acceleration (?) in the x direction
		 */
		double getMotionPowerX();

		/**
		 * @return the power/acceleration (?) in the y direction
		 */
		double getMotionPowerY();

		/**
		 * @return the power/acceleration (?) in the z direction
		 */
		double getMotionPowerZ();
		
		/**
		 * @return the avg distance traveld vertically during a stride
		 */
		@NonNull
		Distance getAvgVerticalOscillation();
		
		/**
		 * @return the avg time in contact with the ground during a stride
		 */
		@NonNull
		TimePeriod getAvgGroundContactTime();
		
		/**
		 * @return the avg step rate in units of steps per minute
		 */
		@NonNull
		Rate getStepRate();
	}
	
	public interface Listener {
		/**
		 * Receives each new Data. Resets arrive separately through onRunMotionDataReset.
		 */
		void onRunMotionData(@NonNull Data data);
		
		/**
		 * Called when the accumulators are reset
		 */
		void onRunMotionDataReset();
	}
	
	/**
	 * Reset the accumulators to start
	 */
	void resetRunMotionData();
	
	void addListener(@NonNull Listener listener);
	
	void removeListener(@NonNull Listener listener);
	
	/**
	 * Marked nullable, so callers must handle a null result when no motion data is held.
	 */
	@Nullable
	Data getRunMotionData();
	
}
