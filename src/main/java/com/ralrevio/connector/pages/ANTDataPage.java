/*
 * Sorts ANT data page numbers into fixed ranges, using int constants that an IntDef annotation
 * checks at compile time instead of an enum. fromPageNumber tests each type in VALUES order
 * against the bounds from getMin and getMax, and toString gives each type's name.
 */
package com.ralrevio.connector.pages;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ANTDataPage {
	
	public static class ANTDataPageType {
		
		@IntDef({ 
			BROADCAST_FIT, COMMON, DEVICE_TYPE_SPECIFIC, MANUFACTURER_SPECIFIC, UNKNOWN }) 
		@Retention(RetentionPolicy.SOURCE) 
		public @interface ANTDataPageTypeEnum {}
		
		public static final int DEVICE_TYPE_SPECIFIC = 0;
		
		public static final int COMMON = 1;
		
		public static final int BROADCAST_FIT = 2;
		
		public static final int MANUFACTURER_SPECIFIC = 3;
		
		public static final int UNKNOWN = 4;
		
		/**
		 * Sets the order in which fromPageNumber tries the types; the first range that contains
		 * the page number wins.
		 */
		private static final int[] VALUES = {
			DEVICE_TYPE_SPECIFIC,
			COMMON,
			BROADCAST_FIT,
			MANUFACTURER_SPECIFIC,
			UNKNOWN
		};
		
		public static int fromPageNumber(int pageNumber) {
			for (@ANTDataPageTypeEnum int dppt : VALUES) {
				// Example: page 80 is outside DEVICE_TYPE_SPECIFIC (0 to 63) but inside COMMON (64
				// to 93), so COMMON is returned; pages 128 to 239 match no range and end as
				// UNKNOWN.
				if (pageNumber >= getMin(dppt) && pageNumber <= getMax(dppt)) return dppt;
			}
			return UNKNOWN;
		}
		
		static int getMin(@ANTDataPageTypeEnum int dppt) {
			switch (dppt) {
			case DEVICE_TYPE_SPECIFIC:	return 0;
			case COMMON:				return 64;
			case BROADCAST_FIT:			return 94;
			case MANUFACTURER_SPECIFIC:	return 240;
			case UNKNOWN:				return 65535;
			default:
				// Any int outside the five constants is reported through Logger.assert_ and yields
				// 0.
				Logger.assert_(dppt);
				return 0;
			}
		}
		
		static int getMax(@ANTDataPageTypeEnum int dppt) {
			switch (dppt) {
			case DEVICE_TYPE_SPECIFIC:	return 63;
			case COMMON:				return 93;
			case BROADCAST_FIT:			return 127;
			case MANUFACTURER_SPECIFIC:	return 255;
			case UNKNOWN:				return 65535;
			default:
				Logger.assert_(dppt);
				return 0;
			}
		}
		
		@NonNull
		public static String toString(@ANTDataPageTypeEnum int dppt) {
			switch (dppt) {
			case DEVICE_TYPE_SPECIFIC:	return "DEVICE_TYPE_SPECIFIC";
			case COMMON:				return "COMMON";
			case BROADCAST_FIT:			return "BROADCAST_FIT";
			case MANUFACTURER_SPECIFIC:	return "MANUFACTURER_SPECIFIC";
			case UNKNOWN:				return "UNKNOWN";
			default:
				Logger.assert_(dppt);
				return "ERR";
			}
		}
	}
}
