/*
 * Lists the error codes a pedal reply can carry and maps each to a readable name for logs. The
 * values 5 and 9 are not defined, so toString(5) returns "UNKNOWN_5". PPM_ErrorCodeEnum lets the
 * annotation tools check that an int parameter holds one of these constants; with SOURCE retention
 * it leaves nothing in the compiled classes.
 */
package com.ralrevio.connector.packets.ppm;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class PPM_ErrorCode {
	
	public static final int NO_ERROR         =  0;
	public static final int PARAMETER        =  1;
	public static final int BATTERY          =  2;
	
	public static final int ZERO             =  3;
	public static final int ZERO_RANGE       =  4;
	public static final int NOISE            =  6;
	public static final int LOAD_WITHOUT_ZERO =  7;
	public static final int LOAD_OUT_OF_RANGE =  8;
	
	public static final int NO_RSP_FROM_SUB  = 10;
	public static final int NOT_SUPPORTED    = 11;
	public static final int OTHER            = 12;
	public static final int TEMP_RAPID_CHANGE = 13;

	/**
	 *
	 * @param code PPM_ErrorCode
	 * @return PPM_ErrorCode name, or "UNKNOWN_" followed by the code
	 */
	@NonNull
	public static String toString(int code) {
		switch (code) {
			case NO_ERROR:
				return "NO_ERROR";
			case PARAMETER:
				return "PARAMETER";
			case BATTERY:
				return "BATTERY";
			case ZERO:
				return "ZERO";
			case ZERO_RANGE:
				return "ZERO_RANGE";
			case NOISE:
				return "NOISE";
			case LOAD_WITHOUT_ZERO:
				return "LOAD_WITHOUT_ZERO";
			case LOAD_OUT_OF_RANGE:
				return "LOAD_OUT_OF_RANGE";
			case NO_RSP_FROM_SUB:
				return "NO_RSP_FROM_SUB";
			case NOT_SUPPORTED:
				return "NOT_SUPPORTED";
			case OTHER:
				return "OTHER";
            case TEMP_RAPID_CHANGE:
                return "TEMP_RAPID_CHANGE";
		}
		
		return "UNKNOWN_" + code;
	}

	/**
	 * Any constant added above must also be added here and to toString, or lint will flag uses of
	 * it and logs will show it as UNKNOWN.
	 */
	@Retention(RetentionPolicy.SOURCE)
	@IntDef({NO_ERROR, PARAMETER, BATTERY, ZERO, ZERO_RANGE, NOISE,
			 LOAD_WITHOUT_ZERO, LOAD_OUT_OF_RANGE, NO_RSP_FROM_SUB,
			 NOT_SUPPORTED, OTHER, TEMP_RAPID_CHANGE})
	public @interface PPM_ErrorCodeEnum {}

}
