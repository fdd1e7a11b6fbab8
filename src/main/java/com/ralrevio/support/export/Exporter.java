/*
 * Sends a workout export to a format-specific exporter and defines the progress and completion
 * callback and the timestamp formats that those exporters share. export picks one asynchronous
 * exporter by StdExportType. exportAllFormats writes several formats one after another into a
 * directory and logs every callback, tagged with the current format name. DateFmt is passed into
 * the GPX and TCX exporters so that each renders times in the style the caller chose.
 */
package com.ralrevio.support.export;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.app.Hockey;
import com.ralrevio.support.share.ShareSiteType;
import com.ralrevio.support.stdworkout.StdWorkout;

import java.io.File;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

public class Exporter {

	private static final Logger L = new Logger("Exporter");

	/**
	 * Reports progress as a whole percent plus the sample position. The AsyncTask wrappers deliver
	 * it on the main thread, while exportSync calls it on the calling thread.
	 */
	public static interface ExportListener {

		public void onExportComplete();

		public void onExportProgress(int percent, int sampleIndex, int sampleCount);

	}
	
	/**
	 * Returns at once, because each branch starts background work and the listener reports
	 * completion later. Export types without a case here reach the default branch and do nothing,
	 * so the listener is never called for them.
	 */
	public static void export(@NonNull Context context, @NonNull StdWorkout stdWorkout, @NonNull StdExportType exportType, 
			@NonNull File exportFile, @NonNull ExportListener listener) {
		switch (exportType) {
		case CSV:
			ExporterStdWorkoutCsv.exportAsync(context, stdWorkout, exportFile, listener);
			break;
		case GPX:
			// GPX times are written in GMT with a literal Z, while TCX below uses local time with
			// a numeric offset.
			ExporterGpx.exportAsync(stdWorkout, exportFile, DateFmt.UTC_AS_Z, listener);
			break;
		case PWX:
			ExporterPwx.exportAsync(stdWorkout, exportFile, listener);
			break;
		case TCX_STRAVA:
			ExporterTcx.exportAsync(stdWorkout, exportFile, DateFmt.APPEND_GMT_OFFSET, ShareSiteType.STRAVA, listener);
			break;
		default:
			break;
		}
	}

	public static void exportAllFormats(@NonNull StdWorkout stdWorkout, File dataDir) {
		// Holds the name of the exporter that is currently running, so the one shared listener can
		// tag its log lines.
		final AtomicReference<String> exporter = new AtomicReference<>();

		ExportListener exportListener = new ExportListener() {
			@Override
			public void onExportComplete() {
				L.i("onExportComplete", exporter.get());
			}

			@Override
			public void onExportProgress(int percent, int sampleIndex, int sampleCount) {
				L.i("onExportProgress", exporter.get(), percent);
			}
		};

		// Each tag is set just before its export call, so the synchronous exports log under the
		// right name.
		exporter.set("FIT");
		ExporterFit.exportSync(stdWorkout, new File(dataDir, "export.fit"), exportListener);
		exporter.set("GPX");
		ExporterGpx.exportSync(stdWorkout, new File(dataDir, "export.gpx"), DateFmt.UTC_AS_Z, exportListener);
		exporter.set("MFP");
		ExporterMyFitnessPal.exportAsync(stdWorkout, new File(dataDir, "export.mmf.json"), "access_token", exportListener);
		exporter.set("NIKE");
		ExporterNikeFuel.exportSync(stdWorkout, new File(dataDir, "export.nike.json"), exportListener);
		exporter.set("PWX");
		ExporterPwx.exportSync(stdWorkout, new File(dataDir, "export.pwx"), exportListener);
		exporter.set("RUNKEEP");
		ExporterRunKeeper.exportSync(stdWorkout, new File(dataDir, "export.rk.json"), exportListener);
		exporter.set("RUNXML");
		ExporterRunXml.exportSync(stdWorkout, new File(dataDir, "export.run.xml"), exportListener);
		exporter.set("TCX-Strava");
		ExporterTcx.exportSync(stdWorkout, new File(dataDir, "export.strava.tcx.xml"), DateFmt.APPEND_GMT_OFFSET, ShareSiteType.STRAVA, exportListener);
	}
	
	//======================================================================================
	// DateFmt
	//======================================================================================	

	public static enum DateFmt {
		APPEND_GMT_OFFSET,	// fmt:2014-05-14T13:06:51+10:00 tz:local
		UTC_AS_Z,			// fmt:2014-05-14T03:06:51Z      tz:GMT
		LOCAL_TIME_AS_Z,	// fmt:2014-05-14T13:06:51Z      tz:local
		;
		
		/**
		 * Only UTC_AS_Z passes a time zone. The other two constants call format without one, which
		 * the comments above describe as local time.
		 */
		public @NonNull String fmt(@NonNull TimeInstant timeInstant) {
			switch (this) {
				case APPEND_GMT_OFFSET:
					return timeInstant.format("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
				case UTC_AS_Z:
					return timeInstant.format("yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("GMT"));
				case LOCAL_TIME_AS_Z:
					return timeInstant.format("yyyy-MM-dd'T'HH:mm:ss'Z'");
				// Not reachable with the three constants declared here. It reports through
				// Hockey.assert_ and then falls back to the offset format.
				default:
					Hockey.assert_(this);
					return timeInstant.format("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
			}
		}
	}
}
