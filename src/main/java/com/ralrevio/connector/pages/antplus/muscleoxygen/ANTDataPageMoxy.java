/*
 * Abstract base for muscle oxygen pages, whose static create picks a concrete page type from the
 * payload's first byte.
 */
package com.ralrevio.connector.pages.antplus.muscleoxygen;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.pages.ANTDataPage;

public abstract class ANTDataPageMoxy extends ANTDataPage {
	
	@NonNull
	private static final Logger L = new Logger("ANTDataPageMoxy");
	
	//
	// Statics
	//
	
	@Nullable
	public static ANTDataPageMoxy create(@NonNull byte[] payload) {
		// Byte 0 is the page number, read unsigned and looked up in ANTMoxyPageType.
		int pageNumber = Decode.uint8(payload[0]);
		ANTMoxyPageType pageType = ANTMoxyPageType.fromPageNumber(pageNumber);
		switch (pageType) {
		case MEASUREMENT:
			return new ANTMoxyMeasurementPage(payload);
		case COMMANDS:
			// Command pages are not decoded here, so create returns null for them, as it does for
			// unknown pages.
			return null;
		case UNKNOWN:
			L.w("create unknown page number", pageNumber);
			return null;
		}
		Logger.assert_(pageType);
		return null;
	}

	//
	// Instance
	//
	
	protected ANTDataPageMoxy() {
	}
	
	@NonNull
	public abstract ANTMoxyPageType getANTDataPageMoxyType();
	
}
