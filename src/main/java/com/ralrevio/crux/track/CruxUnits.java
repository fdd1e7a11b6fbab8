/*
 * Declares the integer unit codes that track values are expressed in, plus an IntDef annotation
 * listing them so lint can flag an int outside that set wherever CruxUnitsEnum marks a parameter,
 * field or return. The codes are not contiguous: 6, 36, 38 and 39 are unassigned.
 */
package com.ralrevio.crux.track;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The {@link CruxUnits} class defines the units used by the {@link CruxTrack}.
 * <p>
 * The value returned by a {@link CruxTrack} is in (i.e. uses) one of these {@link CruxUnits}.
 * <p>
 * @see {@link com.ralrevio.crux.track.CruxTrack}.
 */
public class CruxUnits {
	
	@CruxUnitsEnum public final static int METABOLIC_CAL = 0;
	@CruxUnitsEnum public final static int MECHANICAL_JOULES = 1;
	@CruxUnitsEnum public final static int METABOLIC_KJOULES = 2;
	@CruxUnitsEnum public final static int METABOLIC_CAL_PER_HR = 3;
	@CruxUnitsEnum public final static int MECHANICAL_WATTS = 4;
	@CruxUnitsEnum public final static int METABOLIC_KJOULES_PER_HR = 5;
	@CruxUnitsEnum public final static int NONE = 7;
	@CruxUnitsEnum public final static int PRESSURE_N_M2 = 8;
	@CruxUnitsEnum public final static int ACCEL_M_S_S = 9;
	@CruxUnitsEnum public final static int PERCENT = 10;
	@CruxUnitsEnum public final static int KM = 11;
	@CruxUnitsEnum public final static int MI = 12;
	@CruxUnitsEnum public final static int KPH = 13;
	@CruxUnitsEnum public final static int MPH = 14;
	@CruxUnitsEnum public final static int BPM = 15;
	@CruxUnitsEnum public final static int RPM = 16;
	@CruxUnitsEnum public final static int DEGREES = 17;
	@CruxUnitsEnum public final static int TEMP_DEGC = 18;
	@CruxUnitsEnum public final static int TEMP_DEGF = 19;
	@CruxUnitsEnum public final static int METERS = 20;
	@CruxUnitsEnum public final static int FEET = 21;
	@CruxUnitsEnum public final static int METERS_PER_MIN = 22;
	@CruxUnitsEnum public final static int FEET_PER_MIN = 23;
	@CruxUnitsEnum public final static int STRIDES_PER_MIN = 24;
	
	@CruxUnitsEnum public final static int NIKE_FUEL_PTS = 25;
	@CruxUnitsEnum public final static int NIKE_FUEL_PTS_PER_MIN = 26;
	@CruxUnitsEnum public final static int NEWTON_METERS = 27;
	/**
	 * Distinct from METABOLIC_KJOULES (2), but CruxUnitsUtils shows both with unit_kjoules, so the
	 * label alone doesn't tell them apart.
	 */
	@CruxUnitsEnum public final static int MECHANICAL_KJOULES = 28;
	@CruxUnitsEnum public final static int GRAMS_PER_DECILITER = 29;
	@CruxUnitsEnum public final static int METERS_PER_HR = 30;
	@CruxUnitsEnum public final static int MIN_PER_KM = 31;
	@CruxUnitsEnum public final static int MIN_PER_MI = 32;
	@CruxUnitsEnum public final static int CM = 33;
	@CruxUnitsEnum public final static int KG = 34;
	@CruxUnitsEnum public final static int LBS = 35;
	
	@CruxUnitsEnum public final static int UNKNOWN = 37;
	
	@CruxUnitsEnum public final static int PRESSURE_PSI = 40;
	/**
	 * Shares the unit_spm label with STRIDES_PER_MIN (24) in CruxUnitsUtils.getStringId.
	 */
	@CruxUnitsEnum public final static int STEPS_PER_MIN = 41;
	@CruxUnitsEnum public final static int MILLISECONDS = 42;
	
	/**
	 * SOURCE retention means the check exists only at compile time; any int can still reach
	 * getStringId at run time, and its default branch handles that. A new constant must also be
	 * added to this value list, or lint rejects passing it where CruxUnitsEnum is expected.
	 */
	@Retention(RetentionPolicy.SOURCE)
	@IntDef(value={METABOLIC_CAL, MECHANICAL_JOULES, METABOLIC_KJOULES, METABOLIC_CAL_PER_HR, MECHANICAL_WATTS,
			METABOLIC_KJOULES_PER_HR, NONE, PRESSURE_N_M2, ACCEL_M_S_S, PERCENT, KM, MI, KPH, MPH, BPM, RPM,
			DEGREES, TEMP_DEGC, TEMP_DEGF, METERS, FEET, METERS_PER_MIN, FEET_PER_MIN, STRIDES_PER_MIN,
			NIKE_FUEL_PTS, NIKE_FUEL_PTS_PER_MIN, NEWTON_METERS, MECHANICAL_KJOULES, GRAMS_PER_DECILITER,
			METERS_PER_HR, MIN_PER_KM, MIN_PER_MI, CM, KG, LBS, UNKNOWN, PRESSURE_PSI, STEPS_PER_MIN, MILLISECONDS})
	public @interface CruxUnitsEnum {}
}
