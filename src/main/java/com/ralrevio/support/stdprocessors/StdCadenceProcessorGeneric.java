/*
 * Feeds cadence from a GenericCadence capability into the shared rate processing and publishes it
 * only as general cadence. No listener is registered; data is pulled at construction and on every
 * poll tick. A sample is used only when its timestamp is newer than the last one accepted.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.GenericCadence;
import com.ralrevio.crux.track.CruxDataType;

public class StdCadenceProcessorGeneric extends StdCadenceProcessor {
	
	@NonNull
    private static final Logger L = new Logger("StdCadenceProcessorGeneric");
	
	@NonNull private final GenericCadence mCap;
	private GenericCadence.Data mData;
	
	public StdCadenceProcessorGeneric(@NonNull StdRateProcessor.Parent parent, 
			@NonNull GenericCadence capability) {
		super(parent);
		mCap = capability;
		checkNewRateData();
	}

	@Override @NonNull
	protected Logger L() {
		return L;
	}
	
	@Override
	protected void onProcessedRateData(long timeMs,
			long deltaMs_sys, long deltaMs_sensor,
			float ratePerSec, float deltaEvents) {
		checkNotifyRateData(CruxDataType.CADENCE, timeMs, deltaMs_sys, deltaMs_sensor, ratePerSec, deltaEvents);
	}
	
	@Override
	public void onPoll(long tick) {
		// Base poll work runs first, then the capability is checked for a new sample.
		super.onPoll(tick);
		checkNewRateData();
	}

	@Override
	protected boolean supportsRateType(@NonNull CruxDataType cruxDataType) {
		return (cruxDataType == CruxDataType.CADENCE);
	}
	
	private void checkNewRateData() {
		GenericCadence.Data capData = mCap.getCadenceData();
		if (capData == null) {
			return; // No data
		}
		// Skipping equal timestamps keeps a sample seen on several polls from being counted more
		// than once.
		if ((mData != null) && (capData.getTimeMs() <= mData.getTimeMs())) {
			return; // No new data
		}
		
		onRawRateData(capData.getTimeMs(), capData.getCadence().asEventsPerSecond(), capData.getAccumulatedMovements(), capData.getAccumulationPeriod().asMs());
		
		// Marks the last sample passed on, which later polls compare against.
		mData = capData;
	}

	@Override
	public String toString() {
		return "StdCadenceProcessorGeneric []";
	}
	
}
