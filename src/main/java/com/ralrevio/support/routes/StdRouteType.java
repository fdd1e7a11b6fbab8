package com.ralrevio.support.routes;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

/**
 * The Std Route Type 
 */
public enum StdRouteType {
	NO_ROUTE(0),
	ROUTE_ID(1),
	ROUTE_ID_REVERSED(2),
	LAST_WORKOUT(3),
	LAST_WORKOUT_REVERSED(4);

	@NonNull
	public static final StdRouteType[] VALUES = values();
	
	@NonNull
	private static SparseArray<StdRouteType> CODE_LOOKUP = new SparseArray<>();
	
	/**
	 * Stored as a byte, so codes must stay within byte range; the CODE_LOOKUP keys are the widened
	 * values.
	 */
	private final byte code;
	
	private StdRouteType(int code) {
		this.code = (byte) code;
	}
	
	public byte getCode() {
		return code;
	}
	
	public boolean isReversed() {
		return this == ROUTE_ID_REVERSED || this == LAST_WORKOUT_REVERSED;
	}
	
	@NonNull
	public StdRouteType reverseType() {
		// Reversing twice returns the original type, for example LAST_WORKOUT to
		// LAST_WORKOUT_REVERSED and back. NO_ROUTE maps to itself.
		switch (this) {
		case ROUTE_ID:
			return StdRouteType.ROUTE_ID_REVERSED;
		case ROUTE_ID_REVERSED:
			return StdRouteType.ROUTE_ID;
		case LAST_WORKOUT:
			return StdRouteType.LAST_WORKOUT_REVERSED;
		case LAST_WORKOUT_REVERSED:
			return StdRouteType.LAST_WORKOUT;
		case NO_ROUTE:
			return StdRouteType.NO_ROUTE;
		}
		// Every constant is handled above. This return is needed because the compiler does not
		// treat an enum switch as exhaustive.
		return this;
	}
	
	@Nullable
	public static StdRouteType fromCode(int code) {
		return CODE_LOOKUP.get(code);
	}
	
	static {
		// Relies on VALUES and CODE_LOOKUP being set first, which their earlier declaration
		// ensures.
		for (StdRouteType type : VALUES) {
			if (CODE_LOOKUP.indexOfKey(type.code) >= 0) {
				throw new AssertionError("Non unique code");
			}
			CODE_LOOKUP.put(type.code, type);
		}
	}
}
