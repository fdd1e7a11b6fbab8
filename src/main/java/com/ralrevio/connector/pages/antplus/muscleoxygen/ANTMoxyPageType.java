/*
 * Maps muscle oxygen page numbers to page types, with UNKNOWN as the fallback.
 */
package com.ralrevio.connector.pages.antplus.muscleoxygen;

import android.support.annotation.NonNull;

public enum ANTMoxyPageType {

	MEASUREMENT(0x01),

	COMMANDS(0x10),

	UNKNOWN(0xFF);

	@NonNull
	private static final ANTMoxyPageType[] VALUES = ANTMoxyPageType.values();

	private final int mPageNumber;

	private ANTMoxyPageType(int pageNumber) {
		mPageNumber = pageNumber;
	}

	public int getPageNumber() {
		return mPageNumber;
	}

	/**
	 * Overloads, rather than overrides, Object.equals, and takes a raw page number.
	 */
	private boolean equals(int pageNumber) {
		return pageNumber == mPageNumber;
	}

	@NonNull
	public static ANTMoxyPageType fromPageNumber(int pageNumber) {
		// Stays UNKNOWN when no entry matches, e.g. page 0x02; 0xFF matches UNKNOWN's own number.
		ANTMoxyPageType ret = UNKNOWN;
		for (ANTMoxyPageType value : VALUES) {
			if (value.equals(pageNumber)) {
				ret = value;
				break;
			}
		}
		return ret;
	}

}
