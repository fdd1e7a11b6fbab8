package com.jalsalix.plus.nikefuelengine;

/**
 * Supported gender types
 */
public enum Gender {
	/**
	 * Enum constants; a null gender on BodyMetrics means none was set.
	 */
	M,
	F
}
