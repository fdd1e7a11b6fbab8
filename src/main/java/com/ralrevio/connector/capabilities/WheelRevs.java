package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.TimePeriod;

public interface WheelRevs extends Capability {
	
	/**
	 * Raw millisecond longs and TimePeriod forms sit side by side. The accum members count from
	 * when data started being received, not from when the device accumulator was turned on.
	 */
	public interface Data extends Capability.Data {
		/**
		 * @return the wheel revolutions
		 */
		long getWheelRevs();
	
		/**
		 * @return the last wheel event time in ms
		 */
		long getDeviceTimeMs();
		
		/**
		 * @return the accumulated wheel revolutions
		 */
		long getAccumulatedWheelRevs();
		
		/**
		 * @return the accumulation period in ms
		 */
		long getAccumulationPeriodMs();
		
		/**
		 * @return the wheel speed based on wheel revs
		 */
		@NonNull
		AngularSpeed getWheelSpeed();
		
		/**
		 * Accumulated wheel revs are counted from the point during the session when someone is receiving
		 * the data NOT from the point when the accumulator is turned on in the ELLE
		 */
		@NonNull
		TimePeriod getAccumWheelRevsPeriod();

		/**
		 * Accumulated wheel revs are counted from the point during the session when someone is receiving
		 * the data NOT from the point when the accumulator is turned on in the ELLE
         */
		@NonNull
		TimePeriod getAccumulationPeriod();
		
		/**
		 * Accumulated wheel revs are counted from the point during the session when someone is receiving
		 * the data NOT from the point when the accumulator is turned on in the ELLE
		 */
		long getAccumWheelRevs();
	}
	
	public interface Listener {
		/**
		 * Wheel revs data
		 */
		void onWheelRevsData(@NonNull Data data);
	}
	
	/**
	 * Three-second period available as a ready value for setWheelRevsAutoZeroTime.
	 */
	public static final @NonNull TimePeriod AUTO_ZERO = TimePeriod.fromSeconds(3.0);

	void setWheelRevsAutoZeroTime(@NonNull TimePeriod time);
	
	void addListener(@NonNull Listener listener);
	
	void removeListener(@NonNull Listener listener);
	
	/**
	 * Marked nullable, so callers must handle a null result when no wheel data is held.
	 */
	@Nullable
	Data getWheelRevsData();
	
}
