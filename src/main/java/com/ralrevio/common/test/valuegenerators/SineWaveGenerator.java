/*
 * Produces a sine wave between two y values for simulated test data.
 */
package com.ralrevio.common.test.valuegenerators;

public class SineWaveGenerator implements IValueGenerator {
	
	private final double midY;
	
	private final double amplitudeY;
	
	private final double periodX;
	
	public SineWaveGenerator(double minY, double maxY, double periodX) {
		// For example, minY 0 and maxY 10 give midY 5 and amplitudeY 5, so get() stays within 0 to
		// 10.
		this.midY = (minY + maxY) / 2;
		this.amplitudeY = (maxY - minY) / 2;
		this.periodX = periodX;
	}

	/**
	 * Starts at the middle of the range and rises first. Example: 0 to 10 with period 4 gives 5,
	 * 10, 5, 0 at x = 0, 1, 2, 3.
	 */
	@Override
	public double get(double x) {
		return midY + amplitudeY * Math.sin(2 * Math.PI * x / periodX);
	}

}
