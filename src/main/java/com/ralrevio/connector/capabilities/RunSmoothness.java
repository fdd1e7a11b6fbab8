package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

/**
 * Measures how even stride length & cadence are while running.
 * 
 * A perfect score (1.00) indicates stride length & cadence are the exact same for every footstep.
 */
public interface RunSmoothness extends Capability {

	/**
	 * Each Data keeps the RunMotion.Data it was computed from, so the smoothness value and the
	 * motion sample behind it stay paired.
	 */
	public interface Data extends Capability.Data {
		/**
		 * @return a number between 0.0 and 1.0 where a smoothness of 1.0 means that you have exactly the same stride
		 *         intervals
		 */
		double getSmoothness();
		
		/**
		 * @return an ARGB value indicating how the red line should be displayed
		 */
		int getColor();

		/**
		 * @return the run motion data the smoothness is based on
		 */
		@NonNull
		RunMotion.Data getRunMotionData();
	}

	/**
	 * Per the enableSmoothness docs, output is generated only after one of the two overloads has
	 * enabled it.
	 */
	public interface Listener {
		/**
		 * Called when new smoothness data available
		 */
		void onRunSmoothnessData(@NonNull Data data);
	}

	/**
	 * Enable the output of smoothness data (using calculated speed)
	 */
	void enableSmoothness();

	/**
	 * Enable the output of smoothness data (using the most accurate source of speed available)
	 */
	void enableSmoothness(@NonNull SpeedProvider speedProvider);

	/**
	 * Disable the output of smoothness data
	 */
	void disableSmoothness();

	/**
	 * @return true if smoothness data is currently being generated
	 */
	boolean isSmoothnessEnables();

	void addListener(@NonNull Listener listener);

	void removeListener(@NonNull Listener listener);

	/**
	 * No nullability annotation, so treat the result as possibly null.
	 */
	Data getRunSmoothnessData();

}
