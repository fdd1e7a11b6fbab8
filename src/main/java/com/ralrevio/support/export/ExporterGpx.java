/*
 * Writes a workout as a GPX 1.1 XML document with one track and one segment. It emits a track
 * point for each kept sample that has a position or any elevation. exportSync writes the root
 * element and metadata with an XmlPullParser-style serializer, then exportLapsGPX walks the
 * samples through StdWorkout.loop and appends the points. Any exception during writing makes
 * exportSync log it and return false. exportAsync wraps the same call in an AsyncTask.
 */
package com.ralrevio.support.export;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Xml;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.support.export.Exporter.DateFmt;
import com.ralrevio.support.export.Exporter.ExportListener;
import com.ralrevio.support.stdworkout.StdSample;
import com.ralrevio.support.stdworkout.StdWorkout;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.xmlpull.v1.XmlSerializer;

/**
 * GPX is an XML schema designed as a common GPS data format for software
 * applications.
 */
public class ExporterGpx {

	private static final Logger L = new Logger("ExporterGpx");

	/**
	 * Unlike exportSync, this requires a listener. Progress goes through publishProgress to the
	 * main thread, and completion comes from onPostExecute, only when the export succeeded.
	 */
	public static void exportAsync(@NonNull final StdWorkout stdWorkout, @NonNull final File exportFile, @NonNull final DateFmt dateFmt, 
			@NonNull final ExportListener listener) {
		new AsyncTask<Void, Integer, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				return exportSync(stdWorkout, exportFile, dateFmt, new ExportListener() {

					@Override
					public void onExportProgress(int percent, int sampleIndex, int sampleCount) {
						publishProgress(percent, sampleIndex, sampleCount);
					}

					@Override
					public void onExportComplete() {
					}
				});
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				listener.onExportProgress(values[0], values[1], values[2]);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					listener.onExportComplete();
				}
			}
		}.execute();
	}
	
	/**
	 * Keeps every sample, because index % 1 is always 0.
	 */
	public static boolean exportSync(@NonNull StdWorkout stdWorkout, @NonNull File exportFile, @NonNull DateFmt dateFmt, 
			@Nullable ExportListener listener) {
		return exportSync(stdWorkout, exportFile, dateFmt, 1, listener);
	}
	
	/**
	 * samplePeriodSec is used as the modulus on every sample index, so it must not be zero. A
	 * value of 5 keeps indices 0, 5, 10 and so on.
	 */
	public static boolean exportSync(@NonNull StdWorkout stdWorkout, @NonNull File exportFile, @NonNull DateFmt dateFmt, 
			int samplePeriodSec, @Nullable ExportListener listener) {
		
		L.i("export", stdWorkout, exportFile, dateFmt);

		try {
			// Output goes through a BufferedWriter, so the xs.flush and close at the end are what
			// push the document to the file.
			BufferedWriter fileWriter = new BufferedWriter(new FileWriter(exportFile.getAbsoluteFile()));

			XmlSerializer xs = Xml.newSerializer();

			xs.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			xs.setOutput(fileWriter);

			xs.startDocument("UTF-8", false);
			// Namespace declarations and prefixed names are written as plain attributes with an
			// empty namespace, so the serializer does not track any prefixes.
			xs.startTag("", "gpx");
			xs.attribute("", "version", "1.1");
			xs.attribute("", "creator", "RalreVio");
			xs.attribute("", "xsi:schemaLocation", "http://www.topografix.com/GPX/1/1 " 
					+ "http://www.topografix.com/GPX/1/1/gpx.xsd " 
					+ "http://www.garmin.com/xmlschemas/GpxExtensions/v3 " 
					+ "http://www.garmin.com/xmlschemas/GpxExtensionsv3.xsd " 
					+ "http://www.garmin.com/xmlschemas/TrackPointExtension/v1 " 
					+ "http://www.garmin.com/xmlschemas/TrackPointExtensionv1.xsd");
			xs.attribute("", "xmlns", "http://www.topografix.com/GPX/1/1");
			xs.attribute("", "xmlns:gpxtpx", "http://www.garmin.com/xmlschemas/TrackPointExtension/v1");
			xs.attribute("", "xmlns:gpxx", "http://www.garmin.com/xmlschemas/GpxExtensions/v3");
			xs.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");

			xs.startTag("", "metadata");
			{
				xs.startTag("", "link");
				{
					xs.attribute("", "href", "http://www.ralrevio.com");
					tagText(xs, "text", "Wahoo Fitness");
				}
				xs.endTag("", "link");

				// The metadata time is the workout start, formatted with the caller's DateFmt.
				tagText(xs, "time", dateFmt.fmt(stdWorkout.getStartTime()));
				tagText(xs, "name", stdWorkout.getName());
			}

			xs.endTag("", "metadata");

			xs.startTag("", "trk");
			{
				exportLapsGPX(stdWorkout, xs, dateFmt, samplePeriodSec, listener);
			}
			xs.endTag("", "trk");

			xs.endTag("", "gpx");
			xs.endDocument();

			xs.flush();
			fileWriter.close();

		} catch (Exception e) {
			L.e("exportSync Exception", e);
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Writes a no-namespace element that holds only text. Any IOException from the serializer
	 * passes to the caller.
	 */
	private static void tagText(@NonNull XmlSerializer xs, @NonNull String tag, @NonNull String text) 
			throws IOException {
		
		xs.startTag("", tag);
		xs.text(text);
		xs.endTag("", tag);
	}

	/**
	 * Writes the track name and a single trkseg. The looper returns false after an IOException and
	 * true otherwise.
	 */
	private static void exportLapsGPX(@NonNull StdWorkout stdWorkout, @NonNull final XmlSerializer xs, @NonNull final DateFmt dateFmt, 
			final int samplePeriodSec, @Nullable final ExportListener listener) throws IOException {

		tagText(xs, "name", stdWorkout.getName());

		xs.startTag("", "trkseg");
		{
			// Checked once for the whole workout. When barometric elevation exists anywhere, a
			// sample without combined elevation uses only its barometric value and never its GPS
			// value.
			final boolean hasBaromElev = stdWorkout.contains(CruxDataType.ELEVATION_BAROM);
			
			final int sampleCount = stdWorkout.getSampleCount();

			final long startTimeMs = stdWorkout.getStartTime().asMs();
			
			// The AtomicInteger lets the anonymous looper update the last reported percent through
			// a captured final variable.
			final AtomicInteger percent = new AtomicInteger(0);
			
			stdWorkout.loop(new StdSample.Looper() {
				@Override
				public boolean onStdSample(int index, @NonNull StdSample sample) {

					if (listener != null) {
						int percentNow = (int) (index * 100.0 / sampleCount);
						// getAndSet stores the new percent and returns the old one, so a callback
						// fires only when the whole percent changes.
						if (percent.getAndSet(percentNow) != percentNow) {
							listener.onExportProgress(percentNow, index, sampleCount);
						}
					}

					// Progress is counted before this skip, so skipped samples still advance the
					// percent.
					if (index % samplePeriodSec != 0) {
						return true; // ignore all but every X sample
					}

					Double lat = sample.getValue(CruxDataType.LAT_GPS);
					Double lon = sample.getValue(CruxDataType.LON_GPS);
					Double ele_gps = sample.getValue(CruxDataType.ELEVATION_GPS);
					Double ele_barom = sample.getValue(CruxDataType.ELEVATION_BAROM);
					Double ele = sample.getValue(CruxDataType.ELEVATION);
					
					boolean hasLatLon = lat != null && lon != null;
					boolean hasElevation = ele != null;
					boolean hasGpsElevation = ele_gps != null;
					boolean hasBaromElevation = ele_barom != null;
					
					// A sample with neither a full lat/lon pair nor any elevation value produces
					// no trkpt.
					if (!hasLatLon && !hasGpsElevation && !hasBaromElevation && !hasElevation) {
						return true;
					}

					try {
						xs.startTag("", "trkpt");
						if (hasLatLon) {
							// Coordinates are narrowed to float before printing, which keeps
							// roughly seven significant digits.
							xs.attribute("", "lon", Double.toString(lon.floatValue()));
							xs.attribute("", "lat", Double.toString(lat.floatValue()));
						}
						
						// Elevation is chosen in this order: the combined ELEVATION value first,
						// then barometric or GPS depending on hasBaromElev. When the chosen source
						// is absent, the ele element is left out.
						if (hasElevation) {
							tagText(xs, "ele", Float.toString(ele.floatValue()));
						} else if (hasBaromElev) {
							if (hasBaromElevation) {
								tagText(xs, "ele", Float.toString(ele_barom.floatValue()));
							}
						} else {
							if (hasGpsElevation) {
								tagText(xs, "ele", Float.toString(ele_gps.floatValue()));
							}
						}

						// Point time counts the sample index as seconds from the start, so index
						// 90 gives start + 90000 ms, whatever samplePeriodSec is.
						TimeInstant timeInstant = TimeInstant.fromMs(startTimeMs + (index * 1000));
						tagText(xs, "time", dateFmt.fmt(timeInstant));
						xs.endTag("", "trkpt");

					} catch (IOException e) {
						L.e("onStdSample IOException", e);
						e.printStackTrace();
						return false;
					}

					return true;
				}

			});

		}

		xs.endTag("", "trkseg");
	}

}
