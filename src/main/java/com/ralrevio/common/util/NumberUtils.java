package com.ralrevio.common.util;

/**
 * Utility methods for common number types.
 */
public class NumberUtils {

	/**
	 * % keeps the sign of value, so negatives move toward zero: (-7, 5) gives -5, while (7, 5)
	 * gives 5. A multiple of 0 throws ArithmeticException.
	 */
	public static long roundDownTo(long value, long multiple) {
		long remainder = value % multiple;
		long roundedDown = value - remainder;
		return roundedDown;
	}

	public static int roundDownTo(int value, int multiple) {
		int remainder = value % multiple;
		int roundedDown = value - remainder;
		return roundedDown;
	}

	/**
	 * (7, 5) gives 10 and (10, 5) stays 10. Only a positive remainder rounds up, so a negative
	 * value comes back unchanged.
	 */
	public static long roundUpTo(long value, long multiple) {
		long remainder = value % multiple;
		if (remainder > 0) {
			return value - remainder + multiple;
		} else {
			return value;
		}
	}

	public static int roundUpTo(int value, int multiple) {
		int remainder = value % multiple;
		if (remainder > 0) {
			return value - remainder + multiple;
		} else {
			return value;
		}
	}

	/**
	 * Return a value that's between the supplied min and max inclusive.
	 */
	public static double between(double value, double min, double max) {
		// max is applied before min, so when min > max the result is min. A NaN value passes
		// through unchanged.
		if (value > max) {
			value = max;
		}
		if (value < min) {
			value = min;
		}
		return value;
	}

	/**
	 * Return a value that's between the supplied min and max inclusive.
	 */
	public static float between(float value, float min, float max) {
		if (value > max) {
			value = max;
		}
		if (value < min) {
			value = min;
		}
		return value;
	}

	/**
	 * Return a value that's between the supplied min and max inclusive.
	 */
	public static int between(int value, int min, int max) {
		if (value > max) {
			value = max;
		}
		if (value < min) {
			value = min;
		}
		return value;
	}

	/**
	 * Return a value that's between the supplied min and max inclusive.
	 */
	public static long between(long value, long min, long max) {
		if (value > max) {
			value = max;
		}
		if (value < min) {
			value = min;
		}
		return value;
	}
}
