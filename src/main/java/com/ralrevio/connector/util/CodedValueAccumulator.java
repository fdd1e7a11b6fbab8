/*
 * Turns a counter that wraps at one to four bytes into a running total of its increments, plus the
 * time span covered and the time of the last increase. registerValue masks each difference to the
 * counter width, adds it to the total and records the new reading; reset restarts the total and
 * period from the last reading, and adjust rebases the reading without counting anything.
 */
package com.ralrevio.connector.util;

import android.support.annotation.NonNull;

import java.util.Arrays;
import java.util.Collection;

/**
 * A class that converts a coded cumulative value (possibly rolling over) to a straight accumulation of the value.
 */
public class CodedValueAccumulator {
	// 0xFFFFFFFFFFFFFFFF == unlimited
	
	public static final int ROLLOVER_ONE_BYTE = 0xFF;
	public static final int ROLLOVER_TWO_BYTES = 0xFFFF;
	public static final int ROLLOVER_THREE_BYTES = 0x00FFFFFF;
	public static final long ROLLOVER_FOUR_BYTES = 0xFFFFFFFFL;
	
	@NonNull
	private static final Collection<Long> PERMITTED_ROLLOVERS = Arrays.asList(new Long[] {
		(long) ROLLOVER_ONE_BYTE, 
		(long) ROLLOVER_TWO_BYTES, 
		(long) ROLLOVER_THREE_BYTES,
		ROLLOVER_FOUR_BYTES
	});
	
	private final long rollover;
	
	private long accumValue;

	private long lastValue;
	
	private long initTimeMs;
	
	private long lastTimeMs;
	
	private long lastChangeTimeMs;
	
	private long lastDelta;
	
	// --------------------------------------------------------------------------------------------
	
	public CodedValueAccumulator(long initValue, long initTimeMs, long rollover) {
		// -1 is accepted as an unknown start reading and treated as 0.
		if (initValue == -1) {
			initValue = 0x00;
		} else if (initValue < 0) {
			throw new IllegalArgumentException("CodedValueAccumulator initValue cannot be negative " + initValue);
		}
		
		if (!PERMITTED_ROLLOVERS.contains(rollover)) {
			throw new IllegalArgumentException("CodedValueAccumulator illegal rollover  " + rollover);
		}
		
		if ((rollover != 0xFFFFFFFFFFFFFFFFL) && (initValue > rollover)) {
			throw new IllegalArgumentException("CodedValueAccumulator initValue already greater than rollover " + initValue + " " + rollover);
		}
		
		this.accumValue = 0;
		
		this.lastValue = initValue;		
		this.initTimeMs = initTimeMs;
		this.lastTimeMs = initTimeMs;
		this.lastChangeTimeMs = initTimeMs;
		
		this.rollover = rollover;
	}
	
	// --------------------------------------------------------------------------------------------
	
	public long getAccumulatedValue() {
		return accumValue;
	}
	
	public long getAccumulationPeriodMs() {
		return lastTimeMs - initTimeMs;
	}
	
	public long getLastValue() {
		return lastValue;
	}
	
	public long getLastChangeTimeMs() {
		return lastChangeTimeMs;
	}
	
	public boolean registerValue(long value, long timeMs) { // return true if value changed
		// Each rollover is an all-ones mask, so masking the difference gives the forward distance
		// modulo the counter size: with ROLLOVER_ONE_BYTE, last 250 and new 4 give (4 - 250) &
		// 0xFF = 10.
		lastDelta = (value - lastValue) & rollover;
		accumValue += lastDelta;
		
		if (lastDelta > 0) {
			lastChangeTimeMs = timeMs;
		}
		
		lastValue = value;		
		lastTimeMs = timeMs;
		
		// An unchanged reading still advances lastTimeMs, lengthening the accumulation period
		// without changing lastChangeTimeMs.
		return lastDelta != 0l;
		
	}
	
	public void reset() {
		accumValue = 0;
		initTimeMs = lastTimeMs;
		lastChangeTimeMs = lastTimeMs;
	}
	
	public long getLastDelta() {
		return lastDelta;
	}
	
	/**
	 * Sets the reference reading and time without adding to the total, so the next registerValue
	 * measures its difference from here.
	 */
	public void adjust(long lastValue, long lastTimeMs) {
		this.lastValue = lastValue;
		this.lastTimeMs = lastTimeMs;
	}
}
