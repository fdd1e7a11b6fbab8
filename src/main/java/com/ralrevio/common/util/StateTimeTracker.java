/*
 * Holds a current state and the uptime of its last change, under the object's lock. set resets the
 * clock only when the new state differs by equals, and returns the time spent in the resulting
 * state, which is 0 after a change.
 */
package com.ralrevio.common.util;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.TimePeriod;

public class StateTimeTracker<T> {
	@NonNull private T lastState;
	private long lastStateChangeTimeMs;
	
	public StateTimeTracker(@NonNull T lastState) {
		this.lastState = lastState;
		this.lastStateChangeTimeMs = TimePeriod.upTimeMs();
	}
	
	@NonNull public synchronized T getState() {
		return lastState;
	}
	
	public synchronized long getTimeInStateMs() {
		return TimePeriod.upTimeMs() - lastStateChangeTimeMs;
	}
	
	public synchronized long set(@NonNull T state) {
		// does not trigger change change when setting same state
		long now = TimePeriod.upTimeMs();
		if (!lastState.equals(state)) {
			lastState = state;
			lastStateChangeTimeMs = now; 
		}
		return now - lastStateChangeTimeMs;
	}
}
