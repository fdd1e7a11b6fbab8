/*
 * Lists the export formats and maps each one to its file extension, with or without a leading dot.
 */
package com.ralrevio.support.export;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;

public enum StdExportType {
	TCX_STRAVA,
	CSV,
	GPX,
	PWX;

	@NonNull
	public String getExtension(boolean withDot) {
		final String dot = withDot ? "." : "";
		switch (this) {
		case TCX_STRAVA:
			return dot + "tcx";
		case CSV:
			return dot + "csv";
		case GPX:
			return dot + "gpx";
		case PWX:
			return dot + "pwx";
		}

		Logger.assert_(this);
		return ".junk";
	}
}
