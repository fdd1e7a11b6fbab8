package com.ralrevio.connector.util;

import android.support.annotation.NonNull;

import com.ralrevio.common.avg.MovAvg;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Calculates the relative drift between two derived values.
 * 
 * Each value's periods are added to its own moving average, and the ratio of the two averages' time ranges
 * is returned. The closer the ratio is to one the less the drift.
 */
public class DriftTracker {
	
	// --------------------------------------------------------------------------------------------
	
	private final long minPeriodMs;
	
	@NonNull
	private final MovAvg ma1;
	
	@NonNull
	private final MovAvg ma2;
	
	// --------------------------------------------------------------------------------------------

	/**
	 * Uses a minimum period of 1 minute and an avg period of 10 minutes
	 */
	public DriftTracker() {
		// 1 min before a factor is reported, averaged over 10 min.
		this(TimePeriod.fromMin(1.0), TimePeriod.fromMin(10.0));
	}
	
	public DriftTracker(@NonNull TimePeriod updatePeriod, @NonNull TimePeriod avgPeriod) {
		this.minPeriodMs = updatePeriod.asMs();
		this.ma1 = new MovAvg(avgPeriod);
		this.ma2 = new MovAvg(avgPeriod);
	}
	
	// --------------------------------------------------------------------------------------------
	
	/**
	 * Adds a time to each moving average and returns the drift factor
	 */
	public double add(long periodMs1, long periodMs2) {
		// The value is always 0.0; only each average's time range feeds the factor.
		ma1.add(periodMs1, 0.0);
		ma2.add(periodMs2, 0.0);
		return getDriftFactor();
	}

	/**
	 * Adds a time period to each moving average and returns the drift factor
	 */
	public double add_Dt(long periodMs1, long periodMs2) {
		ma1.add_Dt(periodMs1, 0.0);
		ma2.add_Dt(periodMs2, 0.0);
		return getDriftFactor();
	}
	
	// --------------------------------------------------------------------------------------------
	
	private double getDriftFactor() {
		
		long ms1 = ma1.timeRangeMs();
		long ms2 = ma2.timeRangeMs();
		
		// Returns 1.0 (no drift) until the first average spans minPeriodMs. Only the first range
		// is checked.
		if (ms1 < minPeriodMs) {
			return 1.;
		}
		
		// E.g. ms1 600000 and ms2 603000 give 1.005; 0 for ms1 cannot reach here unless
		// minPeriodMs is 0 or less.
		return (double)ms2 / (double)ms1;
		
	}
	
	// --------------------------------------------------------------------------------------------
	
	public long timeRange1Ms() {
		return ma1.timeRangeMs();
	}
	
	public long timeRange2Ms() {
		return ma2.timeRangeMs();
	}
	
	// --------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------
	
	
}
