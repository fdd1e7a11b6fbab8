/*
 * Immutable circle stored only as its radius in meters. Each factory converts a circumference,
 * diameter or radius into that radius, and each getter derives its value from it, either as a
 * plain double in meters or wrapped through the Area or Distance factories.
 */
package com.ralrevio.common.datatypes;

import android.support.annotation.NonNull;

import java.text.DecimalFormat;

/**
 * Class describing a circle.
 * 
 */
public class Circle {
	
	@NonNull
	private static final DecimalFormat DF2 = new DecimalFormat("#.00");
	
	/**
	 * The only state; area, circumference and diameter are recomputed on every call.
	 */
	private final double radiusMeters;
	
	private Circle(double radiusMeters) {
		this.radiusMeters = radiusMeters;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Circle other = (Circle) obj;
		// Bitwise comparison, so 0.0 and -0.0 radii differ, consistent with hashCode.
		if (Double.doubleToLongBits(radiusMeters) != Double
			.doubleToLongBits(other.radiusMeters))
			return false;
		return true;
	}

	@NonNull
	public Area getArea() {
		// πr², e.g. a 2 m radius gives about 12.566 m².
		return Area.fromSquareMeters(Math.PI * radiusMeters * radiusMeters);
	}

	public double getAreaM2() {
		return Math.PI * radiusMeters * radiusMeters;
	}

	@NonNull
	public Distance getCircumference() {
		// 2πr, e.g. a 1 m radius gives about 6.283 m.
		return Distance.fromMeters(2 * Math.PI * radiusMeters);
	}

	public double getCircumferenceM() {
		return 2 * Math.PI * radiusMeters;
	}

	public Distance getDiameter() {
		return Distance.fromMeters(2 * radiusMeters);
	}

	public double getDiameterM() {
		return 2 * radiusMeters;
	}

	public Distance getRadius() {
		return Distance.fromMeters(radiusMeters);
	}

	public double getRadiusM() {
		return radiusMeters;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(radiusMeters);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public String toString() {
		// Locks the shared DecimalFormat, which is not thread-safe.
		synchronized (DF2) {
			return DF2.format(radiusMeters) + " meters (radius)";
		}
	}
	
	@NonNull
	public static Circle fromCircumference(@NonNull Distance circumference) {
		return fromCircumferenceM(circumference.asM());
	}
	
	public static Circle fromCircumferenceM(double circumferenceMeters) {
		// Radius is C/(2π), e.g. a 2π m circumference gives a 1 m radius.
		return new Circle(circumferenceMeters / (2 * Math.PI));
	}
	
	@NonNull
	public static Circle fromDiameter(@NonNull Distance diameter) {
		return new Circle(diameter.asM() / 2);
	}
	
	@NonNull
	public static Circle fromDiameterM(double diameterMeters) {
		// Halved into a radius, e.g. 3 m gives 1.5 m.
		return new Circle(diameterMeters / 2);
	}
	
	@NonNull
	public static Circle fromRadius(@NonNull Distance radius) {
		return new Circle(radius.asM());
	}
	
	@NonNull
	public static Circle fromRadius(double radiusMeters) {
		return new Circle(radiusMeters);
	}
	
}
