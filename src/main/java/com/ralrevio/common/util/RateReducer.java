package com.ralrevio.common.util;

import com.ralrevio.common.datatypes.TimePeriod;

public class RateReducer {

	private final long mMinPeriodMs;
	private long mLastUpTimeMs;

	/**
	 * Construct rate reducer with a minimum period.
	 */
	public RateReducer(long minPeriodMs) {
		mMinPeriodMs = minPeriodMs;
		// Starting the clock here makes any call within the first period after construction too
		// soon.
		mLastUpTimeMs = TimePeriod.upTimeMs();
	}

	/**
	 * Returns true if enough time hasn't elapsed since this last method call.
	 * 
	 * @return true if enough time hasn't elapsed
	 */
	public boolean tooSoon() {
		return tooSoon(TimePeriod.upTimeMs());
	}

	/**
	 * Returns true if enough time hasn't elapsed since this last method call.
	 * 
	 * @return true if enough time hasn't elapsed
	 */
	public boolean tooSoon(long upTimeMs) {
		// The timestamp moves only when a call is let through, so rejected calls don't extend the
		// wait. With 1000 ms: let through at 1000, rejected at 1500, let through at 2000.
		if ((upTimeMs - mLastUpTimeMs) < mMinPeriodMs) {
			return true;
		} else {
			mLastUpTimeMs = upTimeMs;
			return false;
		}
	}
}
