/*
 * Maps x to y along the straight line through (x0, y0) and (x1, y1), clamped to y0 at or below x0
 * and to y1 at or above x1.
 */
package com.ralrevio.common.test.valuegenerators;

public class LinearValueGenerator implements IValueGenerator {
	
	private final double x0;
	
	private final double y0;
	
	private final double x1;
	
	private final double y1;
	
	private final double dydx;

	public LinearValueGenerator(double x0, double y0, double x1, double y1) {
		this.x0 = x0;
		this.y0 = y0;
		this.x1 = x1;
		this.y1 = y1;
		dydx = (y1 - y0) / (x1 - x0);
	}
	
	@Override
	public double get(double x) {
		// E.g. (0, 10) to (100, 20): get(50) = 10 + 0.1 × 50 = 15. If x0 equals x1 the slope is
		// not finite, but every x then hits a clamp.
		if (x <= x0) {
			return y0;
		}
		if (x >= x1) {
			return y1;
		}
		double dx = x - x0;
		return y0 + dydx * dx;
	}
}
