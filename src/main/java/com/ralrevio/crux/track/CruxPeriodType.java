package com.ralrevio.crux.track;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

/**
 * The {@link CruxPeriodType} enum defines {@link CruxTrack} "value standard period" types - param to {@link CruxTrack#getValue}.
 * <p>
 * @see {@link com.ralrevio.crux.track.CruxTrack}.
 */
public enum CruxPeriodType {
	
	/**
	 * A std period for the whole workout :
	 * <pre>
	 *   - start is workout start
	 *   - end is current time if workout in progress else workout end
	 * </pre>
	 */
	WORKOUT(0x00),
	
	/**
	 * A std period for a lap in the workout :
	 * <pre>
	 *   - start is lap start
	 *   - end is current time if lap in progress else lap end
	 * </pre>
	 */
	LAP(0x01),
	
	/**
	 * A std period for an interval in the workout :
	 * <pre>
	 *   - start is interval start
	 *   - end is current time if interval in progress else interval end
	 * </pre>
	 */
	INTERVAL(0x02),
	
	/**
	 * A std period for the past workouts :
	 * <pre>
	 *   - start is earliest time when any values are available
	 *   - end is current time
	 * </pre>
	 */
	TOTAL(0x04), 
	/**
	 * Codes are stable persisted values, so each new constant needs a new code that no other
	 * constant uses.
	 */
	;
	
	/**
	 * VALUES is declared before the static block, so it is already filled when the lookup loop
	 * runs.
	 */
	@NonNull
	public final static CruxPeriodType[] VALUES = values();
	
	@NonNull 
	private static SparseArray<CruxPeriodType> CODE_LOOKUP;
	
	static {
		CODE_LOOKUP = new SparseArray<CruxPeriodType>();
		for (CruxPeriodType cruxUnits : VALUES) {
			// Two constants sharing a code fail class loading here instead of decoding ambiguously
			// later.
			if (CODE_LOOKUP.indexOfKey(cruxUnits.code) >= 0) {
				throw new AssertionError("Non unique code");
			}
			CODE_LOOKUP.put(cruxUnits.code, cruxUnits);
		}
	}
	
	/** Can be relied on not to change - used for persistence etc */
	private final int code;
	
	private CruxPeriodType(int code) {
		this.code = code;
	}
	
	/**
	 * Can be relied on not to change - used for persistence etc
	 * @return the descriptor code.
	 */
	public int getCode() {
		return code;
	}
	
	@Nullable
	public static CruxPeriodType fromCode(int code) {
		// Returns null for a code with no constant, such as 3; callers turn that null into an
		// exception.
		return CODE_LOOKUP.get(code);
	}

	/** @return true if this is a workout instance. */
	public boolean isWorkout() {
		return this == WORKOUT;
	}

	/** @return true if this is a lap instance. */
	public boolean isLap() {
		return this == LAP;
	}

	/** @return true if this is an interval instance. */
	public boolean isInterval() {
		return this == INTERVAL;
	}
}
