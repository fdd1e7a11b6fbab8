/*
 * Declares a tyre pressure feed in bars for listeners, with getTyrePressureData possibly null; the
 * interface does not extend Capability, only its Data does.
 */
package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface TyrePressure {
	
	public interface Data extends Capability.Data {
		/**
		 * @return the pressure in bars
		 */
		double getPressure();
	}
	
	public interface Listener {
		void onTyrePressureData(@NonNull Data data);
	}
	
	void addListener(@NonNull Listener listener);
	
	void removeListener(@NonNull Listener listener);
	
	@Nullable
	Data getTyrePressureData();
	
}
