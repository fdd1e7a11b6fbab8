/*
 * Abstract rate processor that exposes the inherited per-minute event rate as a cadence, which may
 * be null as the inherited rate may be.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Base processor for cadence rates.
 */
public abstract class StdCadenceProcessor extends StdRateProcessor {

	public StdCadenceProcessor(@NonNull StdRateProcessor.Parent parent) {
		super(parent);
	}
	
	public @Nullable Double getCadenceRpm() {
		return getRateEventsPerMin();
	}
	
}
