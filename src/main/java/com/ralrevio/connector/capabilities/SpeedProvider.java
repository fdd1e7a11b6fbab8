/*
 * Declares a source of speed samples: listeners added through addListener get Data with a speed
 * and a millisecond timestamp, and getSpeedData may return null.
 */
package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimeInstant;

public interface SpeedProvider {
	
	public class Data {
		private final long timeMs;
		@NonNull
		private final Speed speed;
		@Nullable
		private TimeInstant time;
		
		public Data(long timeMs, @NonNull Speed speed) {
			super();
			this.timeMs = timeMs;
			this.speed = speed;
		}
		
		@NonNull
		public Speed getSpeed() {
			return speed;
		}
		
		/**
		 * @deprecated Use {@link #getTimeMs()} instead
		 */
		@Deprecated
		@NonNull
		public TimeInstant getTime() {
			// Builds the TimeInstant from timeMs on the first call and caches it in the non-final
			// field, so later calls return the same object.
			if (time == null) {
				time = TimeInstant.fromMs(timeMs);
			}
			return time;
		}
		
		public long getTimeMs() {
			return timeMs;
		}
		
		@Override
		public String toString() {
			// Prints the cached time field, which stays null until getTime has been called.
			return "Data [time=" + time + ", speed=" + speed + "]";
		}
	}
	
	public interface Listener {
		/**
		 * Called when a speed has been calculated
		 */
		void onSpeedData(@NonNull Data data);
	}
	
	void addListener(@NonNull Listener listener);
	
	void removeListener(@NonNull Listener listener);

	@Nullable
	Data getSpeedData();
	
}
