/*
 * Immutable rotational speed stored in revolutions per minute, with static converters to
 * revolutions per second and radians per second. Factories convert their input to rpm, and each
 * accessor derives its unit from that single field; equals and hashCode use its bit pattern.
 */
package com.ralrevio.common.datatypes;

import android.support.annotation.NonNull;

import java.text.DecimalFormat;

/**
 * Class describing a speed when spinning in a circle.
 * 
 */
public class AngularSpeed {
	
	@NonNull
	public static final AngularSpeed ZERO = AngularSpeed.fromRevolutionsPerMinute(0);

	public static double rpm_to_rps(double rpm) {		
		return rpm / 60; 
	}
	
	public static double rpm_to_radPerSec(double rpm) {
		// π·rpm/30 equals 2π·rpm/60, e.g. 60 rpm gives 2π ≈ 6.283 rad/s.
		return ((Math.PI) * rpm / 30);
	}
	
	public static double rps_to_radPerSec(double rps) {		
		// Equivalent to rps·2π, e.g. 1 rps gives 2π rad/s.
		return rps * 60 * Math.PI / 30; 
	}
	
	private static double radPerSec_to_rpm(double radPerSec) {
		// Inverse of rpm_to_radPerSec: 2π rad/s gives 60 rpm.
		return radPerSec * 30 / Math.PI;
	}


	@NonNull
	private static final DecimalFormat DF2 = new DecimalFormat("#.00");
	
	private final double mRpm;

	private AngularSpeed(double rpm) {
		this.mRpm = rpm;
	}
	
	public double asRadPerSec() {
		return rpm_to_radPerSec(mRpm);
	}
	
	public double asRadiansPerSecond() {
		return rpm_to_radPerSec(mRpm);
	}

	public double asRevolutionsPerMinute() {
		return mRpm;
	}
	
	public double asRevolutionsPerSecond() {
		return mRpm / 60;
	}
	
	public double asRpm() {
		return mRpm;
	}

	public double asRps() {
		return mRpm / 60;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AngularSpeed other = (AngularSpeed) obj;
		// Bitwise comparison, so 0.0 and -0.0 differ while NaN equals NaN, matching hashCode.
		if (Double.doubleToLongBits(mRpm) != Double
			.doubleToLongBits(other.mRpm))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(mRpm);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	public boolean isPositive() {
		return mRpm > 0;
	}

	public boolean isZero() {
		return mRpm == 0;
	}
	
	@Override
	public String toString() {
		// Locks the shared DecimalFormat, which is not thread-safe; 33.333 prints as "33.33 rpm".
		synchronized (DF2) {
			return DF2.format(mRpm) + " rpm";
		}
	}

	@NonNull
	public static AngularSpeed fromRadPerSec(double radPerSec) {
		return new AngularSpeed(radPerSec_to_rpm(radPerSec));
	}
	
	@NonNull
	public static AngularSpeed fromRate(@NonNull Rate rate) {
		// Each event is counted as one revolution, so events per minute is used directly as rpm.
		return new AngularSpeed(rate.asEventsPerMinute());
	}
	
	@NonNull
	public static AngularSpeed fromRevolutionsPerMinute(double revolutionsPerMinute) {
		return new AngularSpeed(revolutionsPerMinute);
	}
	
	@NonNull
	public static AngularSpeed fromRpm(double rpm) {
		return new AngularSpeed(rpm);
	}
	
	public static AngularSpeed fromRps(float revolutionsPerSecond) {
		// The float is widened and scaled by 60, e.g. 1.5 gives 90 rpm.
		return new AngularSpeed(revolutionsPerSecond * 60.0);
	}
	
}
