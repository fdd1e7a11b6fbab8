/*
 * Pairs the outcome of a route build with the built route, which is null for every failure type.
 * Each outcome has a stable integer code with reverse lookup.
 */
package com.ralrevio.support.routes;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.support.routes.model.RouteImplem;

public class StdRouteTaskResult {
	
	public enum StdRouteTaskResultType {
		
		SUCCESS(0),
		ROUTE_NOT_FOUND(1),
		BUILDER_ERROR(2),
		FILESYSTEM_ERROR(3),
		NO_WORKOUT(4),
		BAD_DATA(5),
		CANCELLED(6),
		FAILED(7);
		
		@NonNull
		public static final StdRouteTaskResultType[] VALUES = values();

		@NonNull
		private static SparseArray<StdRouteTaskResultType> CODE_LOOKUP = new SparseArray<>();
		
		private final int code;
		
		private StdRouteTaskResultType(int code) {
			this.code = code;
		}
		
		public int getCode() {
			return code;
		}
		
		public boolean success() {
			return this == SUCCESS;
		}
		
		@Nullable
		public static StdRouteTaskResultType fromCode(int code) {
			// SparseArray.get returns null for a missing key, so an unknown code gives null.
			return CODE_LOOKUP.get(code);
		}
		
		static {
			// This block runs after VALUES and CODE_LOOKUP are set, because they are declared
			// above it. A repeated code stops class initialization with an AssertionError.
			for (StdRouteTaskResultType type : VALUES) {
				if (CODE_LOOKUP.indexOfKey(type.code) >= 0) {
					throw new AssertionError("Non unique code " + type.code);
				}
				CODE_LOOKUP.put(type.code, type);
			}
		}
	}
	
	@NonNull
	public static final StdRouteTaskResult ROUTE_NOT_FOUND = new StdRouteTaskResult(StdRouteTaskResultType.ROUTE_NOT_FOUND, null);
	
	@NonNull
	private final StdRouteTaskResultType type;
	
	@Nullable
	private final RouteImplem route;
	
	public StdRouteTaskResult(@NonNull StdRouteTaskResultType type, @Nullable RouteImplem route) {
		this.type = type; 
		this.route = route;
	}
	
	@Nullable
	public RouteImplem getRoute() {
		return route;
	}
	
	@NonNull
	public StdRouteTaskResultType getType() {
		return type;
	}

	@Override
	public String toString() {
		return "StdRouteTaskResult [type=" + type + ", route=" + route + "]";
	}
}
