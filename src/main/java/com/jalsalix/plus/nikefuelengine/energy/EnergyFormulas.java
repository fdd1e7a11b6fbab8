package com.jalsalix.plus.nikefuelengine.energy;

import com.jalsalix.plus.nikefuelengine.Gender;
import com.jalsalix.plus.nikefuelengine.NikeFuelException;

/**
 * An EnergyFormulas class provides methods
 * to calculate energy values for user activities.
 * 
 */
class EnergyFormulas {
	/**
	 * Converts speed and grade (as a fraction) into energy values,
	 * using a separate linear formula for walking, jogging and running
	 * speeds.
	 * 
	 * @param speed speed.
	 * @param grade as a fraction.
	 * @return Energy value.
	 */
	protected static double energyFromSpeedAndGrade(double speed,
			                                        double grade) {
		// A NaN grade becomes 0, and the grade is limited to [-0.2, 0.2] before use.
		grade = clampGrade(grade);
	    double energy = 0;
	    if (speed <= 0) {
	        return energy;
	    } else if (speed <= 99.243) {
	        // The three bands nearly meet at their edges. At 99.243 the bands give 17.209 and
	        // 17.206; at 134.112 they give 35.457 and 35.461. At speed 50 and grade 0 this gives
	        // 10.896.
	        energy = 0.1282 * speed +
	                 4.4861 +
	                 0.5768 * speed * grade;
	    } else if (speed < 134.112) {
	        energy = 0.5234 * speed +
	                 -34.7377 +
	                 1.1536 * speed * grade;
	    } else {
	        energy = 0.2433 * speed +
	                 2.8314 +
	                 1.1536 * speed * grade;
	    }
	    return clampEnergy(energy);
	}
	/**
	 * Checks and clamps to the range [-0.2, 0.2] grade values that are
	 * outside the range [-0.2, 0.2].  Also clamps to zero grade values
	 * that are NaN.
	 * 
	 * @param grade as a fraction.
	 * @return a clamped grade.
	 */
	private static double clampGrade(double grade) {
		// A NaN grade is treated as zero, and grade values outside the
		// range [-0.2, 0.2] are clamped to the closest lesser or higher
		// value of the range.
		// 
		if (Double.isNaN(grade)) {
		    grade = 0;
		} else if (grade < -0.2) {
		    grade = -0.2;
		} else if (grade > 0.2) {
		    grade = 0.2;
		}
		return grade;
	}
	/**
	 * Converts watts into energy values.
	 * 
	 * @param watts
	 * @return Energy value.
	 */
	protected static double energyFromWatts(double watts) {
	    if (watts <= 0) {
	    	return 0.0;
	    }
	    // For example, 100 W gives 21.9 + 10.0786 = 31.9786.
	    return clampEnergy(watts * 0.219 +
	    		   		   10.0786);
	}
	/**
	 * Converts weight, grade (as a fraction) and speed
	 * into watts and then calls energyFromWatts() to convert watts
	 * into energy values.
	 * 
	 * @param weight in kilograms.
	 * @param grade as a fraction.
	 * @param speed speed.
	 * @return Energy value.
	 * @see #energyFromWatts(double)
	 */
	protected static double energyFromWeightGradeSpeed(double weight,
			                                           double grade,
			                                           double speed) {
		double watts = 0;
		// A negative speed or weight gives energyFromWatts(0), which is 0.
		if ((speed < 0) || (weight < 0)) {
			return energyFromWatts(watts);
		}
		double clampedGrade = clampGrade(grade);
		double ecoefficient = 0d;
	    // The raw grade is tested for NaN because clampGrade has already turned NaN into 0, which
	    // would otherwise pick the uphill coefficient.
	    if (clampedGrade < -0.06 || Double.isNaN(grade)) {
	        // grade is steeply downhill or was not given
	    	ecoefficient = 0.123;
	    	watts = ecoefficient * speed * speed * speed;
	    } else if (clampedGrade < 0) {
	        // -0.06 <= grade < 0
	        // then treat it as slight downhill
	    	ecoefficient = 0.184;
	    	watts = ecoefficient * speed * speed * speed;
	    } else if (clampedGrade >= 0) {
	        // grade >= 0
	        // then treat it as uphill grade
	    	ecoefficient = 0.245;
	    	watts = ecoefficient * speed * speed * speed;
	    }
	    // Add terms to include non-quadratic components.
	    watts += (0.03924 * speed *
	    		  (10 + weight)) +
	             (9.81 * speed * clampedGrade *
	             (10 + weight));
	    // Scale results based on the mechanical efficiency of the human body.
	    watts /= 0.97;
	    return energyFromWatts(watts);
	}
	/**
	 * Converts heart rate into energy values.
	 * 
	 * @param age in years.
	 * @param restingHeartRate in beats per minute.
	 * @param heartRate in beats per minute.
	 * @param heightCm in centimeters.
	 * @param gender Gender.M for male gender; any other gender counts
	 *        as female; null gives zero.
	 * @return Energy value.
	 */
	protected static double energyFromHeartRate(double age,
												double restingHeartRate,
		                                        double heartRate,
		                                        double heightCm,
		                                        Gender gender)
		throws NikeFuelException {
	    // Heart rates outside [30, 210] give 0.
	    if (heartRate < 30.0) {
	    	return 0;
	    } else if (heartRate > 210.0) {
	    	return 0;
	    }
	    if (gender == null) {
	    	return 0;
	    }
	    if (heightCm <= 0 || Double.isNaN(heightCm)) {
	    	return 0;
	    }
		// The null check above must come first, since equals is called on gender. Gender.M gives
		// -1 and any other value gives +1.
		double coefficientForGender = gender.equals(Gender.M) ? -1 : 1;
	    if (age <= 0) {
	    	return 0;
	    }
	    if (restingHeartRate <= 0) {
	    	return 0;
	    }
	    if (heartRate < restingHeartRate) {
	    	return 0;
	    }
	    // For age 30, height 177.8 cm, resting rate 60 and male: 58 - 10.275 + 18.144 + 59.898 -
	    // 6.5625 = 119.2045. A heart rate of 120 then gives 120 / 119.2045 * 57.0571 - 22.575,
	    // about 34.86.
	    double METs = 58.0 -
	    			  (0.3425 * age) +
	    			  (0.2592 * heightCm / 2.54) +
	    			  (0.9983 * restingHeartRate) +
	    			  (coefficientForGender * 6.5625);
	    if (METs <= 0) {
	        return 0;
	    }
	    return clampEnergy((heartRate / METs) * 57.0571 - 22.575);
	}
	/**
	 * Converts MET metrics into energy values.
	 * 
	 * @param METs
	 * @return Energy value.
	 */
	protected static double energyFromMets(double METs) {
		// For example, 2 METs gives 8.9722. Negative values clamp to 0.
		return clampEnergy((METs * 4.4861));
	}
	/**
	 * Converts a rate of calories burnt per minute metrics into energy
	 * values.
	 * 
	 * @param weight in kilograms.
	 * @param caloriesPerMinute a rate of calories burnt per minute.
	 * @return energy value.
	 */
	protected static double energyFromCalorieRate(double weight,
			                                      double caloriesPerMinute) {
		if (caloriesPerMinute <= 0) {
			return 0;
		}
		if (weight <= 0) {
			return 0;
		}
		// For example, 5 calories per minute at 70 kg gives 1281.75 / 70, about 18.31.
		return clampEnergy(
			caloriesPerMinute * 256.35 / weight);
	}
	/**
	 * Converts a VO2 value to an energy value.
	 * 
	 * @param vo2 a VO2 value.
	 * @return an energy value.
	 */
	protected static double energyFromVo2(double vo2) {
		// For example, a VO2 of 10 gives 12.818.
		return clampEnergy(vo2 * 1.2818);
	}
	// Clamps an energy value to the range [0, 225].
	private static double clampEnergy(double energy) {
		// NaN is neither below 0 nor above 225, so it is returned unchanged.
		if (energy < 0) {
			return 0;
		} else if (energy > 225.0) {
			return 225.0;
		}
		return energy;
	}
}
