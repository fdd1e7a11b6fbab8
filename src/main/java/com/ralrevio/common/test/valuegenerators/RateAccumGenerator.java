/*
 * Turns a rate curve into event counts. Each next(timeMs) samples rateGenerator at that time. From
 * the second call on, it passes the previous and current rate and the elapsed milliseconds to
 * Rate.getEventsOverPeriod and adds the result to the total.
 */
package com.ralrevio.common.test.valuegenerators;

import com.ralrevio.common.datatypes.Rate;

public class RateAccumGenerator {
	
	/**
	 * Sentinel meaning no sample yet; until next has run, getRateEps reports 0 and deltaEvents
	 * stays 0.
	 */
	private static final double UNSET = -Float.MAX_VALUE;
	
	private final IValueGenerator rateGenerator;
	
	private double lastTimeMs;
	
	private double deltaEvents = 0;
	
	private double totalEvents = 0;
	
	private double rateEps = UNSET;
	
	public RateAccumGenerator(IValueGenerator rateGenerator) {
		this.rateGenerator = rateGenerator;
	}
	
	public double getDeltaEvents() {
		return deltaEvents;
	}
	
	public double getRateEps() {
		if (rateEps != UNSET)
			return rateEps;
		else
			return 0d;
	}

	public double getTotalEvents() {
		return totalEvents;
	}

	public void next(double timeMs) {
		final double rateEps = rateGenerator.get(timeMs);
		if (this.rateEps != UNSET) {
			deltaEvents = Rate.getEventsOverPeriod(rateEps, this.rateEps, timeMs - lastTimeMs);
		}
		
		totalEvents += deltaEvents;
		this.rateEps = rateEps;
		this.lastTimeMs = timeMs;
	}
}
