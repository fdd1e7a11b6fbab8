package com.ralrevio.connector.util;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;

/**
 * A class that converts a a relative time expressed as a two byte coded tick value to a accum type time value.
 * 
 * To determine the rolling time, assumes that a rollover has occurred if a delta > rolloverTimeMs.
 */
public class CodedTimeAccumulator {
	
	// --------------------------------------------------------------------------------------------
	
	private final MustLock mustLock = new MustLock();
	
	private final Logger logger;
	
	private final int mTicksPerSecond;
	
	private final int mRolloverTimeMs;
	
	// --------------------------------------------------------------------------------------------
	
	// @param rolloverTimeMs - if a delta > rolloverTimeMs then we cannot calc the time and start again
	// @param ticksPerSecond - the number of ticks per second
	public CodedTimeAccumulator(int rolloverTimeMs, int ticksPerSecond, @NonNull String id) {
		this.mRolloverTimeMs = rolloverTimeMs;
		this.mTicksPerSecond = ticksPerSecond;
		
		logger = new Logger("CodedTimeAccumulator-" + id);
	}
	
	// --------------------------------------------------------------------------------------------
	
	public long getDeltaDeviceTimeMs() {
		synchronized(mustLock) {
			return mustLock.deltaDeviceTimeMs;
		}
	}
	
	public int getDeviceTimeTicks() {
		synchronized(mustLock) {
			return mustLock.deviceTimeTicks;
		}
	}
	
	public long getAccumDeviceTimeMs() {
		synchronized(mustLock) {
			return mustLock.accumDeviceTimeMs;
		}
	}
	
	public boolean isValid() {
		synchronized(mustLock) {
			return mustLock.valid;
		}
	}
	
	// --------------------------------------------------------------------------------------------
	
	public boolean add(int deviceTimeTicks, long systemTimeMs) {
		// Returns true only when this sample advanced accumDeviceTimeMs. Invalid samples
		// re-anchor, or leave state unchanged when the ticks repeat, without accumulating.
		synchronized(mustLock) {
			
			// On the first call mustLock.systemTimeMs is 0 and this delta is meaningless, but the
			// initialized branch runs before it is used.
			final long deltaSystemTimeMs = systemTimeMs - mustLock.systemTimeMs;
			final boolean tooLongSinceLastValue = (deltaSystemTimeMs > mRolloverTimeMs); // tooLongSinceLastValue - we cannot calc if true

			if (!mustLock.initialized) {
				mustLock.initialized = true;
				mustLock.systemTimeMs = systemTimeMs;
				mustLock.deviceTimeTicks = deviceTimeTicks;
				mustLock.valid = false;
			} else
			if (mustLock.deviceTimeTicks == deviceTimeTicks) {
				// Repeated ticks leave the system time anchor unchanged, so a long sensor pause
				// trips tooLongSinceLastValue and restarts the sync.
				logger.v("add ignoring deltaDeviceTimeRawMs 0");
				// do not update system time - bit clutzy but if the sensor stops for a very long period we will be 
				// marked as tooLongSinceLastValue. This makes sure we will start at zero
				mustLock.valid = false;
			} else
			if (tooLongSinceLastValue) {
				logger.e("add tooLongSinceLastValue deltaSystemTimeMs=" + deltaSystemTimeMs);
				mustLock.systemTimeMs = systemTimeMs;
				mustLock.deviceTimeTicks = deviceTimeTicks;
				mustLock.valid = false;
			} else {
				long deltaDeviceTimeUnits = deviceTimeTicks - mustLock.deviceTimeTicks;
				// Treats ticks as 16-bit, e.g. last 65530 and now 4 gives (4 - 65530) & 0xFFFF =
				// 10 ticks. Only one wrap per interval can be counted.
				deltaDeviceTimeUnits = deltaDeviceTimeUnits & 0xFFFF; // 1. Account for roll over

				// E.g. 10 ticks at 1024 ticks/s gives round(9.77) = 10 ms.
				final long deltaDeviceTimeMs = Math.round(deltaDeviceTimeUnits * 1000. / mTicksPerSecond);

				final long deltaDeltasMs = Math.abs(deltaDeviceTimeMs - deltaSystemTimeMs);
				
				// More than 10 s between device and system deltas means the sync is lost;
				// re-anchor without accumulating.
				if (deltaDeltasMs > 10000L) {
					// 2. The deviceDeltaTime is wildly different from the systemTime (by more than 10 seconds). The time sync is toast. 
					logger.e("add deltaDeltasMs too big ", deltaDeltasMs);
					mustLock.systemTimeMs = systemTimeMs;
					mustLock.deviceTimeTicks = deviceTimeTicks;
					mustLock.valid = false;
				} else {
					mustLock.deltaDeviceTimeMs = deltaDeviceTimeMs;
					mustLock.accumDeviceTimeMs += mustLock.deltaDeviceTimeMs;
					mustLock.systemTimeMs = systemTimeMs;
					mustLock.deviceTimeTicks = deviceTimeTicks;
					mustLock.valid = true;
				}
				
			}
			return mustLock.valid;
		}
	}
	
	// --------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------
	
	private static class MustLock {
		
		long systemTimeMs = 0;
		
		int deviceTimeTicks = 0; 
		
		boolean initialized;
		
		boolean valid = false;
		
		long deltaDeviceTimeMs;
		
		long accumDeviceTimeMs;
		
	}
	
	
}
