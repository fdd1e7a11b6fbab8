/*
 * Produces a triangle wave with period periodX: y rises linearly from minY to maxY over the first
 * half period and falls back over the second.
 */
package com.ralrevio.common.test.valuegenerators;

public class TriangeWaveGenerator implements IValueGenerator {
	
	private final double minY;
	
	private final double maxY;
	
	private final double deltaY;
	
	private final double periodX;
	
	private final double midX;
	
	public TriangeWaveGenerator(double minY, double maxY, double periodX) {
		this.minY = minY;
		this.maxY = maxY;
		this.deltaY = maxY - minY;
		this.periodX = periodX;
		this.midX = periodX / 2;
	}

	@Override
	public double get(double x) {
		// E.g. min 0, max 10, period 4: x = 1 gives 5, x = 2 gives 10, x = 3 gives 5, and x = 5
		// wraps to 1. Java's % keeps the sign, so negative x yields values below minY.
		final double xRem = x % periodX;
		
		if (xRem <= midX) {
			final double fraction = xRem / midX;
			return minY + (deltaY * fraction);
		}
		else {
			final double fraction = (xRem - midX) / midX;
			return maxY - (deltaY * fraction);
		}
	}

}
