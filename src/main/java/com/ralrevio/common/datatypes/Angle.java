/*
 * Immutable angle held in degrees, with static converters between degrees, radians, percent grade
 * and semicircles. Every factory converts its input to degrees and every accessor derives its unit
 * from that one field. The trig factories return the shared ZERO when the denominator is 0 instead
 * of dividing. equals and hashCode both use the bit pattern of the degrees value.
 */
package com.ralrevio.common.datatypes;

import android.support.annotation.NonNull;

import java.text.DecimalFormat;

/**
 * Class describing a unit angle.
 * 
 */
public class Angle {
	
	/**
	 * Shared instance, also returned by fromCos, fromTan and fromSin on a zero denominator.
	 */
	public static final Angle ZERO = new Angle(0);
	
	// units conversions
	
	private static final double DEGREES_TO_FIT_SEMICIRCLES = Math.pow(2, 31) / 180;

	/* Other units of measure
	 * Radians: 2*Pi per circle
	 * Grade: Percent/100
	 * fit semicircles: 2^32 semicircles per circle
	 */
	public static double deg_to_rad		(double deg)				{ return deg * 2 * Math.PI / 360; } 
	/**
	 * Same formula as deg_to_rad, e.g. 180 gives π.
	 */
	public static double convertDegreesToRadians (double degrees) 	{ return degrees * 2 * Math.PI / 360; }

	/**
	 * Grade is tan times 100, e.g. 45° gives 100; near 90° it grows without bound.
	 */
	public static double convertDegreesToPercent (double degrees) 	{ return Math.tan(convertDegreesToRadians(degrees)) * 100; }

	public static double rad_to_deg		(double rad)				{ return rad * 360 / (2 * Math.PI); }
	public static double convertRadiansToDegrees (double rad)		{ return rad * 360 / (2 * Math.PI); }

	/**
	 * Inverse of the grade conversion: 100 gives atan(1), which is 45°.
	 */
	public static double convertPercentToDegrees (double percent) 	{ return convertRadiansToDegrees(Math.atan(percent / 100)); }

	/**
	 * Adds or subtracts 360 one step at a time into [-180, 180), e.g. 190 gives -170 and 180 gives
	 * -180 because the upper bound is excluded; the loop count grows with the size of the input.
	 */
	public static double fix180(double deg) {
		while (deg < -180) deg += 360;
		while (deg >= 180) deg -= 360;
		return deg;
	}
	
	/**
	 * Same stepping into [0, 360), e.g. -30 gives 330 and 360 gives 0.
	 */
	public static double fix360(double deg) {
		while (deg < 0) deg += 360;
		while (deg >= 360) deg -= 360;
		return deg;
	}
	
	/* Convert semicircles to degrees: 360 degrees per circle, 2^32 semicircles per circle;  deg = semicircles * 360 / 2^32 */
	public static double semi_to_deg	(double semicircles)		{ return semicircles / DEGREES_TO_FIT_SEMICIRCLES; }
	/**
	 * The factor is 2^31/180 semicircles per degree, so 90° gives 2^30 = 1,073,741,824;
	 * semi_to_deg divides by the same factor.
	 */
	public static double deg_to_semi	(double degrees)			{ return degrees * DEGREES_TO_FIT_SEMICIRCLES; }
	
	@NonNull
	private static final DecimalFormat DF2 = new DecimalFormat("#.00");
	
	/**
	 * The only state; every accessor converts from it.
	 */
	private final double degrees;

	private Angle(double degrees) {
		this.degrees = degrees;
	}

	public double asDegrees() {
		return degrees;
	}
	
	public double asGrade() {
		// Tangent as a fraction, e.g. 45° gives 1.0; identical to asPercentFraction.
		return convertDegreesToPercent(degrees) / 100;
	}

	public double asPercentFraction() {
		return convertDegreesToPercent(degrees) / 100;
	}
	
	public double asRadians() {
		return convertDegreesToRadians(degrees);
	}

	public double asPercent() {
		return convertDegreesToPercent(degrees);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Angle other = (Angle) obj;
		// Comparing bit patterns makes NaN equal to NaN but keeps 0.0 and -0.0 apart, consistent
		// with hashCode.
		if (Double.doubleToLongBits(degrees) != Double
			.doubleToLongBits(other.degrees))
			return false;
		return true;
	}
	
	@NonNull
	public Angle fix180() {
		// Returns the same instance when already in range, so no new object is made.
		if (degrees >= -180 && degrees < 180) return this;
		return fromDegrees(Angle.fix180(degrees));
	}
	
	@NonNull
	public Angle fix360() {
		if (degrees >= 0 && degrees < 360) return this;
		return fromDegrees(Angle.fix360(degrees));
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(degrees);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	public boolean isZero() {
		// Uses ==, so -0.0 counts as zero even though equals treats it as different from ZERO.
		return degrees == 0;
	}
	
	@Override
	public String toString() {
		// DecimalFormat is not thread-safe, so the shared static instance is locked; "#.00" gives
		// 12.5 as "12.50" and 0.5 as ".50".
		synchronized (DF2) {
			return DF2.format(degrees) + " deg";
		}
	}
	
	@NonNull
	public static Angle fromCos(double adjacent, double hypotenuse) {
		if (hypotenuse == 0) return ZERO;
		// acos yields 0 to π, so results lie between 0° and 180°.
		return fromRadians(Math.acos(adjacent / hypotenuse));
	}
	
	@NonNull
	public static Angle fromDegrees(double degrees) {
		return new Angle(degrees);
	}
	
	@NonNull
	public static Angle fromTan(double opposite, double adjacent) {
		if (adjacent == 0) return ZERO;
		// atan yields results strictly between -90° and 90°, so the quadrant is lost: (1, 1) and
		// (-1, -1) both give 45°.
		return fromRadians(Math.atan(opposite / adjacent));
	}
	
	@NonNull
	public static Angle fromFitSemicircles(double semicircles) {
		return new Angle(semi_to_deg(semicircles));
	}
	
	@NonNull
	public static Angle fromRadians(double radians) {
		return new Angle(convertRadiansToDegrees(radians));
	}
	
	@NonNull
	public static Angle fromPercent(double percent) {
		return new Angle(convertPercentToDegrees(percent));
	}
	
	@NonNull
	public static Angle fromPercentFraction(double fraction) {
		// A fraction of 1.0 becomes 100 percent, which is 45°.
		return new Angle(convertPercentToDegrees(fraction * 100));
	}
	
	@NonNull
	public static Angle fromSin(double opposite, double hypotenuse) {
		if (hypotenuse == 0) return ZERO;
		// asin limits results to -90° through 90°.
		return fromRadians(Math.asin(opposite / hypotenuse));
	}
	
}
