/*
 * Maps integer availability codes to enum values and back; a lookup for an unknown code returns
 * null or a default supplied by the caller.
 */
package com.ralrevio.connector.packets.atcp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

enum ATCPDeviceAvailability {

	UNKNOWN(0),
	AVAILABLE(1),
	NOT_AVAILABLE(2);
	
	/**
	 * Cached once because values() builds a new array on every call.
	 */
	@NonNull
	public final static ATCPDeviceAvailability[] VALUES = ATCPDeviceAvailability.values();
	
	private final int code;
	private ATCPDeviceAvailability(int code) {
		this.code = code;
	}
	public int getCode() {
		return code;
	}
	public boolean isAvailable() {
		return this == AVAILABLE;
	}
	
	/**
	 * An unknown code such as 5 finds no match, so defaultValue is returned instead of null.
	 */
	public static @NonNull ATCPDeviceAvailability fromCode(int code, @NonNull ATCPDeviceAvailability defaultValue) {
		final ATCPDeviceAvailability instance = fromCode(code);
		return instance != null ? instance : defaultValue;
	}
	/**
	 * Find the instance with the given {@code code}. 
	 * @return the corresponding instance or null
	 */
	public static @Nullable ATCPDeviceAvailability fromCode(int code) {
		for (final ATCPDeviceAvailability value : VALUES) {
			if (value.code == code) {
				return value;
			}
		}
		return null;
	}
}
