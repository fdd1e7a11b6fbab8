/*
 * Turns workout sample values into the fuel engine's inputs and returns a fuel rate per second, or
 * -1 on failure. The StdSample overload reads per-second calorie and heart rates, grade in degrees
 * and speed per second, converts them to per-minute, percent-fraction and per-minute units, and
 * passes them to the primitive overload. That overload builds SampleMetrics from only the non-null
 * values, calls the calculator and divides its per-minute result by 60. createBodyMetrics builds
 * the BodyMetrics that both overloads need from user info.
 */
package com.ralrevio.support.analysis;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.jalsalix.plus.nikefuelengine.ActivityType;
import com.jalsalix.plus.nikefuelengine.BodyMetrics;
import com.jalsalix.plus.nikefuelengine.Gender;
import com.jalsalix.plus.nikefuelengine.NikeFuelCalculator;
import com.jalsalix.plus.nikefuelengine.NikeFuelException;
import com.jalsalix.plus.nikefuelengine.SampleMetrics;
import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.IUserInfo;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.support.stdworkout.StdSample;

public class NikeFuelHelper {

	/**
	 * 
	 * @param calRatePerMin may be null
	 * @param tilt grade as percent fraction, may be null
	 * @param hrBpm may be null
	 * @param speedMpm may be null
	 * @param powerWatts may be null
	 * @return fuel per sec, or -1 on failure
	 */
	public static double calcRatePps(@NonNull ActivityType activityType, @NonNull BodyMetrics bodyMetrics,
			@Nullable Double calRatePerMin,
			@Nullable Double tilt,
			@Nullable Integer hrBpm,
			@Nullable Double speedMpm,
			@Nullable Double powerWatts
			) {

		// Only non-null arguments are set, so the engine sees just the metrics that are available.
		SampleMetrics.Builder sampleMetricsBuilder = new SampleMetrics.Builder();
		if (calRatePerMin != null) sampleMetricsBuilder.calorieRate(calRatePerMin);
		if (tilt != null) sampleMetricsBuilder.grade(tilt);
		if (hrBpm != null) sampleMetricsBuilder.heartRate(hrBpm);
		if (speedMpm != null) sampleMetricsBuilder.speed(speedMpm);
		if (powerWatts != null) sampleMetricsBuilder.watts(powerWatts);
		SampleMetrics sampleMetrics = sampleMetricsBuilder.build();
		
		// A null build result is reported as failure, -1.
		if (sampleMetrics == null) {
			return -1;
		}
		
		double calRatePps; 
		try {
			// per min
			calRatePps = NikeFuelCalculator.nikeFuelRate(activityType, bodyMetrics, sampleMetrics);
		} catch (NikeFuelException e1) {
			// Engine failures return -1 silently; a NullPointerException is also passed to
			// Logger.assert_ before returning -1.
			return -1;
		} catch (NullPointerException e) {
			Logger.assert_(e);
			return -1;
		}
		
		// per min -> sec
		double ratePps = calRatePps / 60;
		return ratePps;
	}
	
	/**
	 * 
	 * @return fuel per sec, or -1 on failure
	 */
	public static double calcRatePps(@NonNull ActivityType activityType, @NonNull BodyMetrics bodyMetrics, @NonNull StdSample stdSample) {
		
		Double calRateCalsPerSec = stdSample.getValue(CruxDataType.CALORIE_RATE);
		// The sample stores calories per second; for example, 0.2 becomes 12 per minute.
		Double calRatePerMin = calRateCalsPerSec != null ? calRateCalsPerSec * 60 : null;
		
		Double tiltFrac;
		Double tiltDeg = stdSample.getValue(CruxDataType.GRADE);
		if (tiltDeg != null)
		{
			Angle tiltAngle = Angle.fromDegrees(tiltDeg);
			// The engine takes grade as a percent fraction, so the angle in degrees is converted
			// through Angle.
			tiltFrac = tiltAngle.asPercentFraction();
		}
		else
		{
			tiltFrac = null;
		}
		
		Double hrBpsec = stdSample.getValue(CruxDataType.HEARTRATE);
		// Heart rate is stored per second; for example, 2.5 becomes 150 bpm, rounded to the
		// nearest whole beat.
		Integer hrBpmin = hrBpsec != null ? (int) Math.round(hrBpsec * 60) : null;
		
		Double speedMpersec = stdSample.getValue(CruxDataType.SPEED);
		Double speedMpermin;
		if (speedMpersec != null)
		{
			Speed speed = Speed.fromMetersPerSecond(speedMpersec);
			// The engine takes speed per minute, so the per-second value is converted through
			// Speed.
			speedMpermin = speed.asMetersPerMinute();
		}
		else
		{
			speedMpermin = null;
		}
		
		// Bike power is passed through in watts unchanged.
		Double powerWatts = stdSample.getValue(CruxDataType.POWER_BIKE);
		
		return calcRatePps(activityType, bodyMetrics, 
				calRatePerMin, tiltFrac, hrBpmin, speedMpermin, powerWatts);
	}
	
	@NonNull
	public static BodyMetrics createBodyMetrics(@NonNull IUserInfo iUserInfo) {
		BodyMetrics.Builder bmb = new BodyMetrics.Builder();
		bmb.age(iUserInfo.getUserAgeYears());
		// Any user for whom isUserMale is false is sent as F.
		if (iUserInfo.isUserMale())
			bmb.gender(Gender.M);
		else
			bmb.gender(Gender.F);
		// Height is given in metres and weight in kilograms.
		bmb.height(iUserInfo.getUserHeight().asM());
		bmb.restingHeartRate(iUserInfo.getUserHrResting());
		bmb.weight(iUserInfo.getUserWeight().asKg());
		return bmb.build();
	}

}
