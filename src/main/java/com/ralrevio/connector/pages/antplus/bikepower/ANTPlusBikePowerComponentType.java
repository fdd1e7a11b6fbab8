/*
 * Maps bike power component codes to pedal sides, with -1 as UNKNOWN.
 */
package com.ralrevio.connector.pages.antplus.bikepower;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public enum ANTPlusBikePowerComponentType {
	
	RIGHT_PEDAL(0),
	
	LEFT_PEDAL(1),
	
	UNKNOWN(-1);
	
	@NonNull
	private static final ANTPlusBikePowerComponentType[] VALUES = ANTPlusBikePowerComponentType.values();
	
	private final int mCode;
	
	private ANTPlusBikePowerComponentType(int code) {
		mCode = code;
	}
	
	/**
	 * Returns null, not UNKNOWN, for a code with no match; only -1 maps to UNKNOWN, so for example
	 * 2 gives null.
	 */
	@Nullable
	public static ANTPlusBikePowerComponentType fromCode(int code) {
		for (ANTPlusBikePowerComponentType value : VALUES) {
			if (value.mCode == code) return value;
		}
		return null;
	}
	
	/**
	 * @return 0 for right pedal, 1 for left pedal, -1 for unknown.
	 */
	public int getCode() {
		return mCode;
	}
	
}
