/*
 * Declares a stride-length capability: listeners added through addListener receive Data holding a
 * non-null stride length, and getRunStrideData returns the capability's current Data.
 */
package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.Distance;

public interface RunStride extends Capability {
	
	public interface Data extends Capability.Data {
		
		@NonNull
		Distance getStrideLength();
		
	}
	
	public interface Listener {
		void onRunStrideData(@NonNull Data data);
	}
	
	void addListener(@NonNull Listener listener);
	
	void removeListener(@NonNull Listener listener);
	
	Data getRunStrideData();	
}
