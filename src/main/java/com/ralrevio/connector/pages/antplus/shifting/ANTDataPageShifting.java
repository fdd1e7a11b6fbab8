/*
 * Base type for decoded shifting data pages. The nested enum maps a raw page number to a page kind
 * by linear search over its cached values, falling back to UNKNOWN for any number that matches no
 * constant. Each subclass passes its kind to the constructor so getPageType can report it.
 */
package com.ralrevio.connector.pages.antplus.shifting;

import android.support.annotation.NonNull;

import com.ralrevio.connector.pages.ANTDataPage;

abstract public class ANTDataPageShifting extends ANTDataPage {

	public enum ANTDataPageShiftingType {

		SHIFT_SYSTEM_STATUS(0x01),

		UNKNOWN(0xFF);

		@NonNull
		private static final ANTDataPageShiftingType[] VALUES = values();

		private final int mPageNumber;

		private ANTDataPageShiftingType(int pageNumber) {
			this.mPageNumber = pageNumber;
		}

		/**
		 * A private int overload, not an override of Object.equals; it only compares the stored
		 * page number.
		 */
		private boolean equals(int pageNumber) {
			return (pageNumber == mPageNumber);
		}

		@NonNull
		public static ANTDataPageShiftingType fromPageNumber(int pageNumber) {
			for (ANTDataPageShiftingType t : VALUES)
				if (t.equals(pageNumber))
					return t;

			return UNKNOWN;
		}
	}

	@NonNull
	protected final ANTDataPageShiftingType mPageType;

	protected ANTDataPageShifting(@NonNull ANTDataPageShiftingType pageType) {
		mPageType = pageType;
	}

	@NonNull
	public ANTDataPageShiftingType getPageType() {
		return mPageType;
	}
}
