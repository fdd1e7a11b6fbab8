package com.ralrevio.common.datatypes;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;

public class CalorieHelper {

	/**
	 * Weight is passed in kg and height in cm.
	 */
	public static double calcFoodCalPerMinFromHeartrateBpm(double hr, @NonNull IUserInfo info) {
		return calcFoodCalPerMinFromHeartrateBpm(hr, info.getUserHrMax(), info.isUserMale(), 
				info.getUserWeight().asKg(), info.getUserHeight().asCm(), info.getUserAgeYears(), 
				info.getUserLifestyle());
	}

	/**
	 * Get the Food Cal / Min from an active heart rate estimate,
	 * or the resting state calorie burn rate if the current heart rate estimate
	 * is below the training threshold.
	 * 
	 * @return The Food Cal / Min from an active heart rate estimate
	 */
	public static double calcFoodCalPerMinFromHeartrateBpm(double hr, double hr_max, boolean male, double weight, double height, double age, int lifestyle) {
		// For example, hr_max 190 gives a threshold of 121.6. At or below the threshold, the
		// resting rate is used.
		final double hr_train = (hr_max * 0.64);
		if (hr > hr_train) {
			double ff, t;
			// Converts kg to pounds.
			ff = weight * 2.20462262;

			if (male) {
				t = 0.6309 * hr + 0.09036 * ff + 0.2017 * age - 55.0969;
			} else {
				t = 0.4472 * hr - 0.05741 * ff + 0.074  * age - 20.4022;
			}

			// Converts kJ to kcal.
			t = t / 4.184;

			// Negative results are returned as their magnitude.
			return Math.abs(t);
				
		}
		
		double BMR = calcBmr(male, weight, height, age);

		double dailycal = calcCaloriesPerDay(lifestyle, BMR);
		// Divides by 1440 minutes per day.
		return (dailycal / (24 * 60));
	}

	public static double calcCaloriesPerDay(int WeeklyActiveTimeEstimate, double BMR) {
		// Daily calories = activity factor * BMR
		switch (WeeklyActiveTimeEstimate) {
			// Lifestyle 0..4 maps to factors 1.2..1.9. Any other value is logged and falls back to
			// 1.55.
			case 0: 							return (1.2 * BMR);
			case 1: 							return (1.375 * BMR);
			case 2: 							return (1.550 * BMR);
			case 3: 							return (1.725 * BMR);
			case 4: 							return (1.9 * BMR);
			default: 
				Logger.assert_(WeeklyActiveTimeEstimate);
				return (1.550 * BMR);
		}
	}

	public static double calcBmr(boolean male, double weight, double height, double age) {
		double temp;
		if (male) {
			// For example, a 70 kg, 175 cm, 30-year-old male gives 66 + 959 + 875 - 204 = 1696.
			temp = 66.0 + 13.7 * weight + 5 * height - 6.8 * age;
		} else {
			temp = 655 + 9.6 * weight + 1.8 * height - 4.7 * age;
		}
		return temp;
	}

}
