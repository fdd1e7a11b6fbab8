/*
 * Builds a shifting page from a raw payload. It reads byte 0 as an unsigned page number and maps
 * it to a page kind. Only a system status page is built; every other number yields null, and
 * UNKNOWN numbers also log a warning.
 */
package com.ralrevio.connector.pages.antplus.shifting;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.log.Logger;

public class ANTPlusShiftingDataPageFactory {

	private static final Logger	L	= new Logger("ANTPlusShiftingDataPageFactory");

	@Nullable
	public static ANTDataPageShifting create(@NonNull byte[] payload) {

		// An empty payload throws here because byte 0 is read without a length check.
		final int rawPageNumber = Decode.uint8(payload[0]);

		final ANTDataPageShifting.ANTDataPageShiftingType pageType = ANTDataPageShifting.ANTDataPageShiftingType.fromPageNumber(rawPageNumber);

		switch (pageType) {
		case SHIFT_SYSTEM_STATUS:
			return new ANTDataPageShiftingSystemStatus(pageType, payload);
		case UNKNOWN:
			L.w("Received unknown data page: " + rawPageNumber);
		}

		return null;
	}

}
