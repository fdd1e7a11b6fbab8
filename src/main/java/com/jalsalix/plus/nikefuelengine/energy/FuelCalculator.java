package com.jalsalix.plus.nikefuelengine.energy;

import com.jalsalix.plus.nikefuelengine.ActivityType;
import com.jalsalix.plus.nikefuelengine.BodyMetrics;
import com.jalsalix.plus.nikefuelengine.NikeFuelError;
import com.jalsalix.plus.nikefuelengine.NikeFuelException;
import com.jalsalix.plus.nikefuelengine.SampleMetrics;
import com.jalsalix.plus.nikefuelengine.SampleMetricsForInterval;

/**
 * A FuelCalculator class provides methods to generate energy values.
 * 
 */
public final class FuelCalculator extends EnergyFormulas {
	/**
	 * Tells whether <code>objects</code> has caloriesRate and weight (they are not NaN
	 * in Double values).
	 * 
	 * @param bodyMetrics a BodyMetrics object.
	 * @param sampleMetrics a SampleMetrics object.
	 * @return true if there are a calorie rate and a weight, false otherwise.
	 */
	private static boolean hasCalorieRateAndWeight(BodyMetrics bodyMetrics,
			SampleMetrics sampleMetrics) {
		// NaN marks an unset double metric. Both values are needed because the calorie-rate
		// formula divides by weight.
		return (!Double.isNaN(sampleMetrics.calorieRate) &&
				!Double.isNaN(bodyMetrics.weight));
	}
	/**
	 * Tells whether <code>objects</code> has Mets (it is not NaN value in Double values).
	 * 
	 * @param sampleMetrics a SampleMetrics object.
	 * @return true if there is mets, false otherwise.
	 */
	private static boolean hasMets(SampleMetrics sampleMetrics) {
		return !Double.isNaN(sampleMetrics.mets);
	}
	/**
	 * Tells whether <code>objects</code> has VO2 (it is not NaN value in Double values).
	 * 
	 * @param sampleMetrics a SampleMetrics object.
	 * @return true if there is VO2, false otherwise.
	 */
	private static boolean hasVo2(SampleMetrics sampleMetrics) {
		return !Double.isNaN(sampleMetrics.vo2);
	}
	/**
	 * Tells whether there is enough information to calculate calories based
	 * on heart rate for a user activity.
	 * 
	 * @param bodyMetrics a BodyMetrics object.
	 * @param sampleMetrics a SampleMetrics object.
	 * @return true if there are a heart rate, an age, a resting heart rate,
	 *             a height in centimeters, and a gender.
	 */
	private static boolean hasHeartRateProfile(BodyMetrics bodyMetrics,
											   SampleMetrics sampleMetrics) {
		// -1 marks a value that was not specified.
		return  sampleMetrics.heartRate != -1 &&
				bodyMetrics.age != -1 &&
				bodyMetrics.restingHeartRate != -1 &&
				!Double.isNaN(bodyMetrics.height) &&
				bodyMetrics.gender != null;
	}
	/**
	 * Calculates an energy value for a sample, choosing the formula from
	 * the activity type and the metrics that are available.
	 * 
	 * @param activityType the type of activity (ie: RUN, WALK).
	 * @param bodyMetrics an instance of BodyMetrics class.
	 * @param sampleMetrics an instance of SampleMetrics class.
	 * @return energy value in Double.
	 * @throws NikeFuelException thrown if there are insufficient metrics.
	 */
    public static double calculateEnergy(ActivityType activityType,
    									 BodyMetrics bodyMetrics,
                                         SampleMetrics sampleMetrics)
    	throws NikeFuelException {
    	// The first available metric wins, and later ones are never looked at. For example, a
    	// CYCLE sample with both watts and a heart rate uses watts only.
    	if (ActivityType.CYCLE == activityType) {
    		// Cycling first by watts.
        	if (!Double.isNaN(sampleMetrics.watts)) {
        		// Zero or negative watts give 0 energy; there is no fallback to the next metric.
        		return energyFromWatts(sampleMetrics.watts);
        	// Cycling by VO2.
        	} else if (hasVo2(sampleMetrics)) {
        		return energyFromVo2(sampleMetrics.vo2);
        	// Cycling by METs.
        	} else if (hasMets(sampleMetrics)) {
        	    return energyFromMets(sampleMetrics.mets);
        	// Cycling by calorie rate.
        	} else if (hasCalorieRateAndWeight(bodyMetrics,
        									   sampleMetrics)) {
        	    return energyFromCalorieRate(bodyMetrics.weight,
        	    							 sampleMetrics.calorieRate);
        	// Cycling by heart rate.
        	} else if (hasHeartRateProfile(bodyMetrics, sampleMetrics)) {
        		return energyFromHeartRate(bodyMetrics.age,
        								   bodyMetrics.restingHeartRate,
                                           sampleMetrics.heartRate,
                                           bodyMetrics.height,
                                           bodyMetrics.gender);
        	// Cycling based on user weight, calculated by speed and grade.
        	} else if (!Double.isNaN(sampleMetrics.speed) &&
        			   !Double.isNaN(sampleMetrics.grade) &&
        			   !Double.isNaN(bodyMetrics.weight)) {
        		// Only cycling has this fallback. Grade must be present here, even though
        		// energyFromWeightGradeSpeed can handle a NaN grade.
        		return energyFromWeightGradeSpeed(bodyMetrics.weight,
        										  sampleMetrics.grade,
        										  sampleMetrics.speed);
        	} else {
                // Reached only when none of the six cycling sources is usable.
                throw new NikeFuelException(NikeFuelError.INSUFFICIENT_METRICS);
        	}
    	} else if ((ActivityType.WALK == activityType) ||
   				   (ActivityType.RUN == activityType)) {
    		// Running or walking calculated by speed and grade.
        	if (!Double.isNaN(sampleMetrics.speed)) {
        		// Speed alone is enough. A NaN grade becomes 0 inside clampGrade, and a speed of 0
        		// gives 0 energy instead of trying VO2.
        		return(energyFromSpeedAndGrade(sampleMetrics.speed,
        	            	                   sampleMetrics.grade));
        	} else if (hasVo2(sampleMetrics)) {
        		return energyFromVo2(sampleMetrics.vo2);
        	} else if (hasMets(sampleMetrics)) {
        	    return energyFromMets(sampleMetrics.mets);
        	} else if (hasCalorieRateAndWeight(bodyMetrics,
        									   sampleMetrics)) {
        	    return energyFromCalorieRate(bodyMetrics.weight,
        	    							 sampleMetrics.calorieRate);
        	} else if (hasHeartRateProfile(bodyMetrics, sampleMetrics)) {
        		return energyFromHeartRate(bodyMetrics.age,
        								   bodyMetrics.restingHeartRate,
                                           sampleMetrics.heartRate,
                                           bodyMetrics.height,
                                           bodyMetrics.gender);
        	} else {
                throw new NikeFuelException(NikeFuelError.INSUFFICIENT_METRICS);
        	}
    	} else {
	        // Other activities never use speed or watts, even when they are set.
	        if (hasVo2(sampleMetrics)) {
	        	// If we have VO2 for this activity, then we calculate calories
	        	// based on VO2.
	        	//
	        	return energyFromVo2(sampleMetrics.vo2);
	        } else if (hasMets(sampleMetrics)) {
	        	// If we have MET for this activity, then we calculate calories
	        	// based on MET.
	        	//
	            return energyFromMets(sampleMetrics.mets);
	        } else if (hasCalorieRateAndWeight(bodyMetrics,
	        								   sampleMetrics)) {
	    	    return energyFromCalorieRate(bodyMetrics.weight,
					    					 sampleMetrics.calorieRate);
	        } else if (hasHeartRateProfile(bodyMetrics, sampleMetrics)) {
	            return energyFromHeartRate(bodyMetrics.age,
					            		   bodyMetrics.restingHeartRate,
					            		   sampleMetrics.heartRate,
					            		   bodyMetrics.height,
					            		   bodyMetrics.gender);
	        } else {
	            throw new NikeFuelException(NikeFuelError.INSUFFICIENT_METRICS);
	        }
    	}
    }
    /**
     * Test whether an interval formed by a start time and an end time is invalid.
     * A valid interval must have a start time and end time different than -1,
     * and the startTime < endTime.
     * 
     * @param interval an instance of SampleMetricsForInterval.
     * @return true if invalid, false otherwise.
     */
    public static boolean isInvalidInterval(SampleMetricsForInterval interval) {
   	 // -1 is the builder's default for an unset time. A zero-length interval is invalid too, for
   	 // example start 100 and end 100.
   	 return ((interval.startTime == -1) || (interval.endTime == -1) ||
			 (interval.endTime <= interval.startTime));
    }
}
