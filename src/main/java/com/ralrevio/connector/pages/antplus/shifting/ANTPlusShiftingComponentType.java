package com.ralrevio.connector.pages.antplus.shifting;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Numeric codes are not contiguous: 11 to 14 have no constant, and 15 maps to UNKNOWN.
 */
public enum ANTPlusShiftingComponentType {
	SYSTEM(0),
	FRONT_DERAILLEUR(1),
	REAR_DERAILLEUR(2),
	LEFT_SHIFTER(3),
	RIGHT_SHIFTER(4),
	EXTENSION_SHIFTER_ONE(5),
	LEFT_EXTENSION_SHIFTER_ONE(6),
	RIGHT_EXTENSION_SHIFTER_ONE(7),
	EXTENSION_SHIFTER_TWO(8),
	LEFT_EXTENSION_SHIFTER_TWO(9),
	RIGHT_EXTENSION_SHIFTER_TWO(10),
	UNKNOWN(15);
	
	@NonNull
	private static final ANTPlusShiftingComponentType[] VALUES = ANTPlusShiftingComponentType.values();
	
	private final int mCode;
	
	private ANTPlusShiftingComponentType(int code) {
		this.mCode = code;
	}

	/**
	 * @param code the numeric code to be mapped to a component type
	 * @return the enum value associated with the specified code or null
	 */
	@Nullable
	public static ANTPlusShiftingComponentType fromCode(int code) {
		// Returns null, not UNKNOWN, for codes with no constant. Callers must check for null.
		for (final ANTPlusShiftingComponentType t : ANTPlusShiftingComponentType.VALUES)
			if (t.mCode == code)
				return t;
		
		return null;
	}

	/**
	 * @return the numeric code associated with this component type
	 */
	public int getCode() {
		return mCode;
	}
}
