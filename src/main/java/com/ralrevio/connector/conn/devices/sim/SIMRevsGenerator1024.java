package com.ralrevio.connector.conn.devices.sim;

import android.support.annotation.Nullable;

import com.ralrevio.common.test.valuegenerators.IValueGenerator;
import com.ralrevio.common.test.valuegenerators.SineWaveGenerator;
import com.ralrevio.common.util.PairNonNull;

class SIMRevsGenerator1024 {
	
	final IValueGenerator generatorRpm;
	
	long accumRevs = 0;
	
	long nextRevTimeMs = -1;
	
	double time1024 = 0;
	
	PairNonNull<Long, Long> lastResult;
	
	SIMRevsGenerator1024(double offset, double amplitude, double period) {
		this.generatorRpm = new SineWaveGenerator(offset, amplitude, period);
	}

	/**
	 * @param deviceTimeMs the current device time in ms
	 * @return the cumulative revolution count and the revolution event time (in 1/1024
	 *         seconds), or null if no revolution is due yet
	 */
	@Nullable
	public PairNonNull<Long, Long> next(long deviceTimeMs) {
		// -1 means no revolution scheduled yet, so the first call schedules one for now and always
		// returns (0, 0).
		if (nextRevTimeMs == -1) {
			nextRevTimeMs = deviceTimeMs;
		}

		PairNonNull<Long, Long> result = null;
		
		if (deviceTimeMs >= nextRevTimeMs) {

			final double rpmNow = generatorRpm.get(deviceTimeMs);
			// Example: 60 rpm gives 1000 ms, which adds 1024 ticks to time1024.
			final double revIntervalMs = 1.0 / rpmNow * 60.0 * 1000.0;
			
			long time = Math.round(time1024);

			result = new PairNonNull<Long, Long>(accumRevs, time);

			time1024 += 1024 * revIntervalMs / 1000.0;
			accumRevs++;

			// Steps from the scheduled time, not deviceTimeMs, so late calls add no drift. At most
			// one revolution is emitted per call.
			nextRevTimeMs = (long) (nextRevTimeMs + revIntervalMs);
		}

		return lastResult = result;
	}
}
