/*
 * Immutable description of a displayed value: a CruxDataType plus an optional compare type,
 * averaging type, period and units, built mostly through static factories that fill in common
 * combinations such as an accumulation over the workout or a statistic over the current lap.
 * Factories given no averaging type produce defns whose isInstant is true, while every factory
 * that sets one also sets a period. The single-argument instant factory caches one object per data
 * type in INSTANTS. Most standard constants are filled through it in the static block, so they are
 * the same objects later instant calls return. equals and hashCode cover all five fields, so
 * matching defns from different factories compare equal.
 */
package com.ralrevio.crux.track;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.EnumMap;
import java.util.Map;

/**
 * The CruxDefn class defines the value of a CruxDataType displayed to the user. It has a type of analysis from raw to smoothed and beyond plus the units.
 */
public final class CruxDefn
{
    public static final CruxDefn ELEVATION_ROUTE;
    
	// ==========================================================================================
	// Standard CruxDefn instances
	// Do not modify in any way!
	// ==========================================================================================
	
	public static final CruxDefn ELEVATION, DISTANCE, DURATION_ACTIVE;

	/**
	 * Every constant here comes from the caching instant factory, so instant(CruxDataType.SPEED)
	 * returns the SPEED object itself.
	 */
	public static final CruxDefn SPEED_BIKE, SPEED_GPS, SPEED_RUN, SPEED, ELEVATION_BAROM, ELEVATION_GPS, GRADE_BAROM, GRADE_GPS, GRADE_ROUTE, GRADE;

	public static final CruxDefn CADENCE_BIKE, CADENCE_RUN, CADENCE;
	
	public static final CruxDefn POWER_BIKE, POWER;
	public static final CruxDefn POWER_BIKE_AVG, POWER_BIKE_NP;
	
	public static final CruxDefn LAT_GPS, LAT_ROUTE;
	
	public static final CruxDefn PLAN_INTERVAL_COUNT, PLAN_INTERVAL_INDEX;
	public static final CruxDefn PLAN_TARGET_POWER_HI, PLAN_TARGET_POWER_LO, PLAN_TARGET_CADENCE_LO, PLAN_TARGET_HEARTRATE_LO;
	public static final CruxDefn PLAN_INTERVAL_DURATION_REMAINING, PLAN_INTERVAL_DISTANCE_REMAINING, PLAN_WORKOUT_DISTANCE_REMAINING;
	
	public static final CruxDefn KICKR_ERG, KICKR_LVL, KICKR_MODE;

    // ==========================================================================================
    
    @NonNull
    private static final Map<CruxDataType, CruxDefn> INSTANTS = new EnumMap<>(CruxDataType.class);
    
	/**
	 * Static initializers run in textual order, so INSTANTS already exists when this block calls
	 * instant; moving the block above the INSTANTS declaration would make those calls dereference
	 * a null map and fail class initialization.
	 */
	static
	{
		// current builds a fresh object outside the cache, so ELEVATION equals
		// instant(CruxDataType.ELEVATION) but is a different reference.
		ELEVATION = CruxDefn.current(CruxDataType.ELEVATION);
		DISTANCE = CruxDefn.accumOverWorkout(CruxDataType.DISTANCE);
		DURATION_ACTIVE = CruxDefn.accumOverWorkout(CruxDataType.DURATION_ACTIVE);

		SPEED_BIKE = CruxDefn.instant(CruxDataType.SPEED_BIKE);
		SPEED_GPS = CruxDefn.instant(CruxDataType.SPEED_GPS);
		SPEED_RUN = CruxDefn.instant(CruxDataType.SPEED_RUN);
		SPEED = CruxDefn.instant(CruxDataType.SPEED);
		ELEVATION_BAROM = CruxDefn.instant(CruxDataType.ELEVATION_BAROM);
		ELEVATION_GPS = CruxDefn.instant(CruxDataType.ELEVATION_GPS);
		ELEVATION_ROUTE = CruxDefn.instant(CruxDataType.ELEVATION_ROUTE);
		GRADE_BAROM = CruxDefn.instant(CruxDataType.GRADE_BAROM);
		GRADE_GPS = CruxDefn.instant(CruxDataType.GRADE_GPS);
		GRADE_ROUTE = CruxDefn.instant(CruxDataType.GRADE_ROUTE);
		GRADE = CruxDefn.instant(CruxDataType.GRADE);
		
		CADENCE_BIKE = CruxDefn.instant(CruxDataType.CADENCE_BIKE);
		CADENCE_RUN = CruxDefn.instant(CruxDataType.CADENCE_RUN);
		CADENCE = CruxDefn.instant(CruxDataType.CADENCE);

		POWER_BIKE = CruxDefn.instant(CruxDataType.POWER_BIKE);
		POWER = CruxDefn.instant(CruxDataType.POWER);
		
		// POWER_BIKE_AVG takes WORK_BIKE as its data type rather than POWER_BIKE, so
		// getCruxDataType on it returns WORK_BIKE.
		POWER_BIKE_AVG = CruxDefn.overWorkout(CruxDataType.WORK_BIKE, CruxAvgType.ACCUM_OVER_TIME);
		POWER_BIKE_NP = CruxDefn.overWorkout(CruxDataType.POWER_BIKE_NP, CruxAvgType.LAST);

		LAT_GPS = CruxDefn.instant(CruxDataType.LAT_GPS);
		LAT_ROUTE = CruxDefn.instant(CruxDataType.LAT_ROUTE);

		PLAN_INTERVAL_COUNT = instant(CruxDataType.PLAN_INTERVAL_COUNT);
		PLAN_INTERVAL_INDEX = instant(CruxDataType.PLAN_INTERVAL_INDEX);
		PLAN_TARGET_POWER_HI = instant(CruxDataType.PLAN_TARGET_POWER_HI);
		PLAN_TARGET_POWER_LO = instant(CruxDataType.PLAN_TARGET_POWER_LO);
		PLAN_TARGET_CADENCE_LO = instant(CruxDataType.PLAN_TARGET_CADENCE_LO);
		PLAN_TARGET_HEARTRATE_LO = instant(CruxDataType.PLAN_TARGET_HEARTRATE_LO);
		PLAN_INTERVAL_DURATION_REMAINING = instant(CruxDataType.PLAN_INTERVAL_DURATION_REMAINING);
		PLAN_INTERVAL_DISTANCE_REMAINING = instant(CruxDataType.PLAN_INTERVAL_DISTANCE_REMAINING);
		PLAN_WORKOUT_DISTANCE_REMAINING = instant(CruxDataType.PLAN_WORKOUT_DISTANCE_REMAINING);

		KICKR_ERG = instant(CruxDataType.KICKR_ERG);
		KICKR_LVL = instant(CruxDataType.KICKR_LVL);
		KICKR_MODE = instant(CruxDataType.KICKR_MODE);
	}
	
	// ==========================================================================================

    @NonNull
    private final CruxDataType mCruxDataType;
    
    @Nullable
    private final CruxDataCompareType mCompareType;

    /**
     * Null marks an instant value; see isInstant.
     */
    @Nullable
    private final CruxAvgType mCruxAvgType;
    
    /**
     * Ignored by isInstant and by toString whenever the averaging type is null.
     */
    @Nullable
    private final CruxPeriodDefn mPeriod;
    
    /**
     * Boxed so that null can stand for no units; the int-taking factories autobox their argument
     * into it.
     */
    @Nullable
    private final Integer mUnits;
    
    // ==========================================================================================
    
	public CruxDefn(@NonNull CruxDataType cruxDataType, 
    		@Nullable CruxDataCompareType compareType,
    		@Nullable CruxAvgType cruxAvgType, 
    		@Nullable CruxPeriodDefn period, 
    		@Nullable Integer units)
	{
		mCruxDataType = cruxDataType;
		mCompareType = compareType;
		mCruxAvgType = cruxAvgType;
		mPeriod = period;
		mUnits = units;
	}
    
    /**
     * Keeps compare type, averaging type, period and units and swaps only the data type; the
     * result is a new object and never the cached instant for that type.
     */
    public CruxDefn copy(@NonNull CruxDataType cruxDataType)
    {
    	return new CruxDefn(cruxDataType, mCompareType, mCruxAvgType, mPeriod, mUnits);
    }
    
    /**
     * Enum-like fields are compared by reference, while period and units go through equals with
     * null treated as equal only to null, so the same fields give equality whichever factory built
     * each side.
     */
    @Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		CruxDefn that = (CruxDefn) o;

		if (mCruxAvgType != that.mCruxAvgType) return false;
		if (mCompareType != that.mCompareType) return false;
		if (mCruxDataType != that.mCruxDataType) return false;
		if (mPeriod != null ? !mPeriod.equals(that.mPeriod) : that.mPeriod != null) return false;
		return mUnits != null ? mUnits.equals(that.mUnits) : that.mUnits == null;
	}

	@Nullable
    public final CruxDataCompareType getCompareType()
    {
    	return mCompareType;
    }
    
    @Nullable
	public final CruxAvgType getCruxAvgType()
	{
		return mCruxAvgType;
	}

    @NonNull
	public final CruxDataType getCruxDataType()
	{
		return mCruxDataType;
	}
    
    @Nullable
    public final CruxPeriodDefn getPeriod()
    {
    	return mPeriod;
    }
    
    /**
     * Returns the same field as getPeriod.
     */
    @Nullable
    public final CruxPeriodDefn getStdPeriodDefn()
    {
    	return mPeriod;
    }
	
	@Nullable
    public final Integer getUnits()
    {
    	return mUnits;
    }

	/**
	 * Mirrors equals field by field, with each null field contributing 0, so equal defns always
	 * hash the same and can serve as map keys.
	 */
	@Override
	public int hashCode()
	{
		int result = mCruxAvgType != null ? mCruxAvgType.hashCode() : 0;
		result = 31 * result + (mCompareType != null ? mCompareType.hashCode() : 0);
		result = 31 * result + mCruxDataType.hashCode();
		result = 31 * result + (mPeriod != null ? mPeriod.hashCode() : 0);
		result = 31 * result + (mUnits != null ? mUnits.hashCode() : 0);
		return result;
	}

	/**
	 * Only the averaging type is checked, so a defn from overLap(type, units), which carries a
	 * period but no averaging type, still counts as instant.
	 */
	public boolean isInstant()
	{
		return mCruxAvgType == null;
	}

	@Override
	public String toString()
	{
		// Appends only the parts that are set; the period is printed only alongside a non-null
		// averaging type.
		String string = "CruxDefn [" + mCruxDataType;
		
		if (mCruxAvgType != null)
		{
			string += " " + mCruxAvgType + " " + mPeriod;
		}
		
		if (mCompareType != null)
		{
			string += " compare:" + mCompareType;
		}
		
		if (mUnits != null)
		{
			string += " units:" + mUnits;
		}
		
		return string + "]";
	}

	// ==========================================================================================
	// factories
	// ==========================================================================================

	public static CruxDefn accumOverWorkout(@NonNull CruxDataType cruxDataType)
	{
		return new CruxDefn(cruxDataType, null, CruxAvgType.ACCUM, CruxPeriodDefn.WORKOUT, null);
	}

	public static CruxDefn accumOverWorkout(@NonNull CruxDataType cruxDataType, int units)
	{
		return new CruxDefn(cruxDataType, null, CruxAvgType.ACCUM, CruxPeriodDefn.WORKOUT, units);
	}

	public static CruxDefn activeTime(@NonNull CruxPeriodDefn period)
	{
		return overPeriod(CruxDataType.DURATION_ACTIVE, CruxAvgType.ACCUM, period);
	}

	/**
	 * Resolves through overLap and overCurrentLap to a CURRENT_LAP period with ACCUM, the lap
	 * counterpart of activeTimeWorkout.
	 */
	public static CruxDefn activeTimeCurrentLap()
	{
		return overLap(CruxDataType.DURATION_ACTIVE, CruxAvgType.ACCUM);
	}

	public static CruxDefn activeTimeWorkout()
	{
		return overWorkout(CruxDataType.DURATION_ACTIVE, CruxAvgType.ACCUM);
	}

	public static CruxDefn current(@NonNull CruxDataType cruxDataType)
	{
        return new CruxDefn(cruxDataType, null, null, null, null);
	}

	public static CruxDefn currentWithCompare(@NonNull CruxDataType cruxDataType, @NonNull CruxDataCompareType compareType)
	{
        return new CruxDefn(cruxDataType, compareType, null, null, null);
	}

	/**
	 * Despite its name this never touches the INSTANTS cache; each call returns a new defn.
	 */
	public static CruxDefn instant(@NonNull CruxDataType cruxDataType, @NonNull CruxDataCompareType compareType)
	{
        return currentWithCompare(cruxDataType, compareType);
	}
	
	/** Returns the shared instant defn for the type, creating and caching it on first use. */
	@NonNull
	public static CruxDefn instant(@NonNull CruxDataType cruxDataType)
	{
		// First call for a type creates and stores the defn; later calls return that same
		// reference. EnumMap.put rejects a null key, so a null type fails on that first call.
		CruxDefn instant = INSTANTS.get(cruxDataType);
		if (instant == null)
		{
			instant = new CruxDefn(cruxDataType, null, null, null, null);
			INSTANTS.put(cruxDataType, instant);
		}
		return instant;
	}

	/**
	 * Not cached, because the cache key is the data type alone and cannot tell units apart.
	 */
	public static CruxDefn instant(@NonNull CruxDataType cruxDataType, int units)
	{
        return new CruxDefn(cruxDataType, null, null, null, units);
	}

	public static CruxDefn lastWorkout(@NonNull CruxDataType cruxDataType)
	{
		return overPeriod(cruxDataType, CruxAvgType.LAST, CruxPeriodDefn.WORKOUT);
	}

	public static CruxDefn maxWorkout(@NonNull CruxDataType cruxDataType)
	{
		return overPeriod(cruxDataType, CruxAvgType.MAX, CruxPeriodDefn.WORKOUT);
	}

	public static CruxDefn overCurrentLap(@NonNull CruxDataType cruxDataType, @NonNull CruxAvgType cruxAvgType)
	{
		return overPeriod(cruxDataType, cruxAvgType, CruxPeriodDefn.CURRENT_LAP);
	}

	public static CruxDefn overLap(@NonNull CruxDataType cruxDataType, @NonNull CruxAvgType cruxAvgType)
	{
		return overCurrentLap(cruxDataType, cruxAvgType);
	}

	/**
	 * Sets a CURRENT_LAP period but leaves the averaging type null, so isInstant returns true for
	 * the result.
	 */
	public static CruxDefn overLap(@NonNull CruxDataType cruxDataType, int units)
	{
		return new CruxDefn(cruxDataType, null, null, CruxPeriodDefn.CURRENT_LAP, units);
	}

	public static CruxDefn overLap(@NonNull CruxDataType cruxDataType, @NonNull CruxAvgType cruxAvgType, int lap)
	{
		// Builds a new LAP period for the given lap number on each call instead of reusing the
		// CURRENT_LAP constant.
		return overPeriod(cruxDataType, cruxAvgType, new CruxPeriodDefn(CruxPeriodType.LAP, lap));
	}


	public static CruxDefn overPeriod(
			@NonNull CruxDataType cruxDataType, 
			@NonNull CruxAvgType cruxAvgType, 
			@NonNull CruxPeriodDefn period)
	{
		return new CruxDefn(cruxDataType, null, cruxAvgType, period, null);
	}

	public static CruxDefn overPeriod(@NonNull CruxDataType cruxDataType, @NonNull CruxAvgType cruxAvgType, @NonNull CruxPeriodDefn period, int units)
	{
        return new CruxDefn(cruxDataType, null, cruxAvgType, period, units);
	}

	public static CruxDefn overWorkout(@NonNull CruxDataType cruxDataType, @NonNull CruxAvgType cruxAvgType)
	{
		return overPeriod(cruxDataType, cruxAvgType, CruxPeriodDefn.WORKOUT);
	}

	@NonNull
	public static CruxDefn overWorkout(@NonNull CruxDataType cruxDataType, @NonNull CruxAvgType cruxAvgType, int units)
	{
		return new CruxDefn(cruxDataType, null, cruxAvgType, CruxPeriodDefn.WORKOUT, units);
	}
    
	public static CruxDefn segmentAheadBehindTime()
	{
		// The segment factories all go through the cache, so repeated calls return one shared
		// object per segment type.
		return instant(CruxDataType.SEGMENT_AHEAD_BEHIND_TIME);
	}
	
	@NonNull
	public static CruxDefn segmentDistanceRemaining()
	{
		return instant(CruxDataType.SEGMENT_DISTANCE_REMAINING);
	}
	
	public static CruxDefn segmentDurationActive()
	{
		return instant(CruxDataType.SEGMENT_DURATION_ACTIVE);
	}
	
	public static CruxDefn segmentDurationTarget()
	{
		return instant(CruxDataType.SEGMENT_DURATION_TARGET);
	}
	
	@NonNull
	public static CruxDefn segmentEstimatedTimeRemaining()
	{
		return instant(CruxDataType.SEGMENT_DURATION_ESTIMATED);
	}

	public static CruxDefn total(@NonNull CruxDataType cruxDataType, @NonNull CruxAvgType cruxAvgType)
	{
		return overPeriod(cruxDataType, cruxAvgType, CruxPeriodDefn.TOTAL);
	}
	
}
