/*
 * Converts running step rate from a RunStepRate capability into cadence and publishes it as both
 * general and run cadence. Data is polled at construction and on every tick. Step rate and counts
 * are halved so one cadence event equals two steps. This class supplies its own exponential
 * smoother in place of the base one.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.avg.Exp;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.RunStepRate;
import com.ralrevio.crux.track.CruxDataType;

public class StdCadenceProcessorRun extends StdCadenceProcessor {

	@NonNull
    private static final Logger L = new Logger("StdCadenceProcessorRun");
	
	@NonNull private final RunStepRate mCap;
	@Nullable private RunStepRate.Data mData;
	
	public StdCadenceProcessorRun(@NonNull StdRateProcessor.Parent parent, 
			@NonNull RunStepRate capability) {
		super(parent);
		mCap = capability;
		checkNewRateData();
	}

	@Override
	public void onPoll(long tick) {
		super.onPoll(tick);
		checkNewRateData();
	}
	
	@Override
	protected void onProcessedRateData(long timeMs,
			long deltaMs_sys, long deltaMs_sensor,
			float stepsPerSec, float deltaSteps) {
		checkNotifyRateData(CruxDataType.CADENCE, timeMs, deltaMs_sys, deltaMs_sensor, stepsPerSec, deltaSteps);
		checkNotifyRateData(CruxDataType.CADENCE_RUN, timeMs, deltaMs_sys, deltaMs_sensor, stepsPerSec, deltaSteps);
	}

	@Override
	protected @NonNull Logger L() {
		return L;
	}

	@Override
	protected boolean supportsRateType(@NonNull CruxDataType cruxDataType) {
		return (cruxDataType == CruxDataType.CADENCE || cruxDataType == CruxDataType.CADENCE_RUN);
	}
	
	private void checkNewRateData() {
		RunStepRate.Data capData = mCap.getRunStepRateData();
		if (capData == null) {
			return; // No data
		}
		if ((mData != null) && (capData.getTimeMs() <= mData.getTimeMs())) {
			return; // No new data
		}
		
		// Two steps per cadence revolution
		onRawRateData(capData.getTimeMs(), capData.getStepRate().asEventsPerSecond() / 2.0, Math.round(capData.getAccumulatedSteps()) / 2L, capData.getAccumulationPeriod().asMs());
		
		mData = capData;
	}
	
	@Override
	@NonNull
	protected Exp createExpSmoother() {
		// The base class builds its smoother through this override, and this processor uses factor
		// 0.75.
		return new Exp(0.75);
	}
	
	@Override
	public String toString() {
		return "StdCadenceProcessorRun []";
	}
	
}
