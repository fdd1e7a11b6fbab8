/*
 * Turns a CruxUnits code into a display label: getStringId maps the code to a string resource,
 * getString resolves that id through a Context, and the three-argument getString forces its case.
 * A code with no mapping is passed to Hockey.assert_ and shown with the blank label.
 */
package com.ralrevio.crux.track;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.ralrevio.crux.track.CruxUnits.CruxUnitsEnum;
import com.ralrevio.support.app.Hockey;

import java.util.Locale;

public class CruxUnitsUtils {
	   
	public static String getString(@NonNull Context context, @CruxUnitsEnum int units) {
		return context.getString(getStringId(units));
	}
	
	@NonNull
	public static String getString(@NonNull Context ctx, @CruxUnitsEnum int units, boolean caps) {
		String text = getString(ctx, units);
		// Locale.US keeps case conversion independent of the device locale, where for example a
		// Turkish locale would give a dotted capital I. A label "km" becomes "KM" with caps true;
		// caps false lowercases rather than leaving the text as it is.
		return caps ? text.toUpperCase(Locale.US) : text.toLowerCase(Locale.US);
	}
		
	@StringRes
	public static int getStringId(@CruxUnitsEnum int units) {
		// Several codes share one resource: both kilojoule codes use unit_kjoules, the stride and
		// step rates both use unit_spm, and PRESSURE_PSI uses the same resource as LBS.
		switch (units) {
		case CruxUnits.METABOLIC_CAL: 	return com.ralrevio.support.R.string.unit_calories;
		case CruxUnits.PERCENT: 		return com.ralrevio.support.R.string.unit_percent;
		case CruxUnits.KM: 				return com.ralrevio.support.R.string.unit_distance_kilometers;
		case CruxUnits.MI: 				return com.ralrevio.support.R.string.unit_distance_miles;
		case CruxUnits.MECHANICAL_JOULES: 		return com.ralrevio.support.R.string.unit_joules;
		case CruxUnits.METABOLIC_KJOULES: 		return com.ralrevio.support.R.string.unit_kjoules;
		case CruxUnits.MECHANICAL_WATTS: 	return com.ralrevio.support.R.string.unit_pwr_watts;
		case CruxUnits.BPM: 			return com.ralrevio.support.R.string.unit_bpm;
		case CruxUnits.RPM: 			return com.ralrevio.support.R.string.unit_rpm;
		case CruxUnits.METABOLIC_CAL_PER_HR: 	return com.ralrevio.support.R.string.unit_kcal_per_hour;
		case CruxUnits.METABOLIC_KJOULES_PER_HR: 	return com.ralrevio.support.R.string.unit_kj_per_hour;
		case CruxUnits.STRIDES_PER_MIN:return com.ralrevio.support.R.string.unit_spm;
		case CruxUnits.NIKE_FUEL_PTS: 	return com.ralrevio.support.R.string.unit_fuel;
		case CruxUnits.NIKE_FUEL_PTS_PER_MIN: 	return com.ralrevio.support.R.string.unit_fuel_per_min;
		case CruxUnits.MPH: 			return com.ralrevio.support.R.string.unit_speed_mph;
		case CruxUnits.KPH: 			return com.ralrevio.support.R.string.unit_speed_kph;
		case CruxUnits.METERS_PER_MIN: 			return com.ralrevio.support.R.string.unit_speed_meters_per_minute;
		case CruxUnits.FEET_PER_MIN: 	return com.ralrevio.support.R.string.unit_speed_feet_per_minute;
		case CruxUnits.NEWTON_METERS: 			return com.ralrevio.support.R.string.unit_newton_meters;
		case CruxUnits.MECHANICAL_KJOULES: 	return com.ralrevio.support.R.string.unit_kjoules;
		case CruxUnits.METERS: 		return com.ralrevio.support.R.string.unit_distance_meters;
		case CruxUnits.FEET: 			return com.ralrevio.support.R.string.unit_distance_feet;
		case CruxUnits.GRAMS_PER_DECILITER: 	return com.ralrevio.support.R.string.unit_grams_per_deciliter;
		// Resolves to unit_blank, the same resource the default branch falls back to.
		case CruxUnits.NONE: 			return com.ralrevio.support.R.string.unit_blank;
		
		case CruxUnits.ACCEL_M_S_S: 	return com.ralrevio.support.R.string.unit_accel_m_s_s;
		case CruxUnits.PRESSURE_N_M2: 	return com.ralrevio.support.R.string.unit_pressure_n_m2;
		case CruxUnits.PRESSURE_PSI: 	return com.ralrevio.support.R.string.unit_lbs;
		case CruxUnits.DEGREES: 		return com.ralrevio.support.R.string.unit_degrees;
		case CruxUnits.TEMP_DEGC: 		return com.ralrevio.support.R.string.unit_temperature_c;
		case CruxUnits.TEMP_DEGF: 		return com.ralrevio.support.R.string.unit_temperature_f;
			
		case CruxUnits.METERS_PER_HR: 			return com.ralrevio.support.R.string.unit_speed_meters_per_hr;
		case CruxUnits.MIN_PER_KM: 		return com.ralrevio.support.R.string.unit_min_per_km;
		case CruxUnits.MIN_PER_MI: 		return com.ralrevio.support.R.string.unit_min_per_mi;
		case CruxUnits.CM: 				return com.ralrevio.support.R.string.unit_cm;
		case CruxUnits.KG: 				return com.ralrevio.support.R.string.unit_kg;
		case CruxUnits.LBS: 			return com.ralrevio.support.R.string.unit_lbs;

		case CruxUnits.STEPS_PER_MIN: 	return com.ralrevio.support.R.string.unit_spm;
		case CruxUnits.MILLISECONDS: 	return com.ralrevio.support.R.string.unit_milliseconds;
						
		// UNKNOWN (37) is the only CruxUnits constant without a case, so it lands here along with
		// any int outside the IntDef set; the code goes to Hockey.assert_ and, if that call
		// returns, unit_blank is used.
		default:
			Hockey.assert_(units);
			return com.ralrevio.support.R.string.unit_blank;
		}
	}
}
