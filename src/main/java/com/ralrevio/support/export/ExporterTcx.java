/*
 * Writes one workout as a TCX XML document to a file. exportAsync runs exportSync on a background
 * task and passes its progress to the listener on the main thread. exportSync writes the header,
 * an optional Creator block and then the laps. With samples, writeLaps walks them, opening a Lap
 * and Track each time the lap index rises and writing one Trackpoint per active sample; with none,
 * writeLapFromWorkout writes a single summary lap. The XML is built from plain string writes, so
 * every opened element must be closed by a later write in the same order.
 */
package com.ralrevio.support.export;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.ThreadChecker;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.support.share.ShareSiteType;
import com.ralrevio.support.stdworkout.StdPeriod;
import com.ralrevio.support.stdworkout.StdSample;
import com.ralrevio.support.stdworkout.StdWorkout;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Exports a StdWorkout in Garmin tcx format.
 */
public class ExporterTcx {

	private final static Logger L = new Logger("ExporterTcx");

	/**
	 * Device name for the Creator element. The three static fields are set together by setAppInfo
	 * and are used only when none of them is null; being static, one call affects every later
	 * export.
	 */
	private static String sName;

	private static String sAntProductId;

	private static String sSerialNumber;

	/**
	 * Runs exportSync on an AsyncTask. Progress and completion reach the listener on the main
	 * thread through publishProgress and onPostExecute; a failed export gets no onExportComplete.
	 */
	public static void exportAsync(@NonNull final StdWorkout stdWorkout, @NonNull final File file,
			@NonNull final Exporter.DateFmt dateFmt, @Nullable final ShareSiteType shareSiteType,
			@Nullable final Exporter.ExportListener listener) {
		new AsyncTask<Void, Integer, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				// The inner listener only forwards progress through publishProgress. Its
				// onExportComplete stays empty because completion is reported from onPostExecute,
				// based on the returned boolean.
				return ExporterTcx.exportSync(stdWorkout, file, dateFmt, shareSiteType, new Exporter.ExportListener() {

					@Override
					public void onExportProgress(int pctProgress, int sampleIndex, int sampleCount) {
						publishProgress(pctProgress, sampleIndex, sampleCount);
					}

					@Override
					public void onExportComplete() {
					}
				});
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (listener != null && result) {
					listener.onExportComplete();
				}
			}

			@Override
			protected void onProgressUpdate(@NonNull Integer... values) {
				if (listener != null) {
					// Values arrive in publishProgress order: percent, sample index, sample count.
					listener.onExportProgress(values[0], values[1], values[2]);
				}
			}
		}.execute();
	}

	/**
	 * Must run on a worker thread, which ThreadChecker asserts. Returns false on any IOException
	 * while writing and leaves the partly written file in place. An error while closing is only
	 * logged, so the result stays true.
	 */
	@WorkerThread
	public static boolean exportSync(@NonNull StdWorkout stdWorkout, @NonNull File file,
			@NonNull Exporter.DateFmt dateFmt, @Nullable ShareSiteType shareSiteType,
			@Nullable Exporter.ExportListener listener) {
		ThreadChecker.assertWorker();

		String activityType = CruxWorkoutType.getTcxActivityType(stdWorkout.getCruxWorkoutType());

		L.i("exportSync", stdWorkout, file, dateFmt);
		// An empty workout still produces a file; its single lap is then built from the workout
		// summary below.
		if (stdWorkout.getSampleCount() == 0) {
			L.w("export no samples");
		}

		BufferedWriter bw = null;

		try {
			bw = new BufferedWriter(new FileWriter(file.getAbsoluteFile()));

			// Magic header
			bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

			// Top level
			bw.write("<TrainingCenterDatabase ");
			bw.write("xsi:schemaLocation=" +
					"\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2" +
					" http://www.garmin.com/xmlschemas/TrainingCenterDatabasev2.xsd\" ");
			bw.write("xmlns:ns5=\"http://www.garmin.com/xmlschemas/ActivityGoals/v1\" ");
			bw.write("xmlns:ns4=\"http://www.garmin.com/xmlschemas/ProfileExtension/v1\" ");
			bw.write("xmlns:ns3=\"http://www.garmin.com/xmlschemas/ActivityExtension/v2\" ");
			bw.write("xmlns:ns2=\"http://www.garmin.com/xmlschemas/UserProfile/v2\" ");
			bw.write("xmlns=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2\" ");
			bw.write("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
			bw.write(">");

			// <Activities>
			bw.write("<Activities>");

			// <Activity Sport="Running">
			bw.write("<Activity ");
			bw.write("Sport=\"" + activityType + "\"");
			bw.write(">");

			// Id
			final String id = dateFmt.fmt(stdWorkout.getStartTime());
			bw.write("<Id>" + id + "</Id>");

			// Values from setAppInfo take priority. The fixed Creator block below is written only
			// when some of them are missing and the workout has barometric elevation; with neither
			// condition met, no Creator element is written.
			if ((sName != null) && (sAntProductId != null) && (sSerialNumber != null)) {
				// Creator
				bw.write("<Creator xsi:type=\"Device_t\">");
				bw.write("<Name>" + sName + "</Name>");
				bw.write("<UnitID>" + sSerialNumber + "</UnitID>");
				bw.write("<ProductID>" + sAntProductId + "</ProductID>");
				bw.write("<Version>");
				bw.write("<VersionMajor>1</VersionMajor>");
				bw.write("<VersionMinor>0</VersionMinor>");
				bw.write("<BuildMajor>0</BuildMajor>");
				bw.write("<BuildMinor>0</BuildMinor>");
				bw.write("</Version>");
				bw.write("</Creator>");
			} else if (stdWorkout.contains(CruxDataType.ELEVATION_BAROM)) {
				// Creator
				bw.write("<Creator xsi:type=\"Device_t\">");

				// Only the device name depends on the share site; all other Creator fields are
				// fixed.
				if ((shareSiteType != null) && shareSiteType.isStrava()) {
					bw.write("<Name>RFLKT+</Name>");
				} else {
					bw.write("<Name>Edge800</Name>");
				}

				bw.write("<UnitID>0123456789</UnitID>");
				bw.write("<ProductID>1169</ProductID>");
				bw.write("<Version>");
				bw.write("<VersionMajor>1</VersionMajor>");
				bw.write("<VersionMinor>0</VersionMinor>");
				bw.write("<BuildMajor>0</BuildMajor>");
				bw.write("<BuildMinor>0</BuildMinor>");
				bw.write("</Version>");
				bw.write("</Creator>");
			}

			// writeLaps divides by the sample count for progress, so it is reached only when that
			// count is non-zero.
			if (stdWorkout.getSampleCount() > 0) {
				writeLaps(stdWorkout, bw, dateFmt, listener);
			} else {
				writeLapFromWorkout(stdWorkout, bw, dateFmt);
			}

			// </Activity>
			bw.write("</Activity>");

			// </Activities>
			bw.write("</Activities>");

			bw.write("</TrainingCenterDatabase>");
		} catch (FileNotFoundException e) {
			L.e("export FileNotFoundException", e.getMessage());
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			L.e("export IOException", e.getMessage());
			e.printStackTrace();
			return false;
		} finally {
			// Runs after both success and failure; closing flushes the buffered text to the file.
			try {
				if (bw != null) {
					bw.close();
				}
			} catch (IOException e) {
				L.e("export IOException (close bw)", e.getMessage());
				e.printStackTrace();
			}
		}

		return true;
	}

	/**
	 * Stores the identity used for Name, UnitID and ProductID in every later export; the strings
	 * are written into the XML unchanged.
	 */
	public static void setAppInfo(@NonNull String name, @NonNull String antProductId,
			@NonNull String serialNumber) {
		sName = name;
		sAntProductId = antProductId;
		sSerialNumber = serialNumber;
	}

	@Nullable
	private static CruxDataType getElevationDataType(@NonNull StdWorkout stdWorkout) {
		if (stdWorkout.contains(CruxDataType.ELEVATION_ROUTE)) {
			return CruxDataType.ELEVATION_ROUTE;
		} else if (stdWorkout.contains(CruxDataType.ELEVATION_BAROM)) {
			return CruxDataType.ELEVATION_BAROM;
		} else if (stdWorkout.contains(CruxDataType.ELEVATION_GPS)) {
			return CruxDataType.ELEVATION_GPS;
		}
		return null;
	}

	/**
	 * Writes one Lap that starts at the workout start and is filled from the workout-wide summary
	 * period. It contains no Track, so there are no trackpoints. Its fields and rules match the
	 * per-lap header in writeLaps.
	 */
	private static void writeLapFromWorkout(@NonNull StdWorkout stdWorkout, @NonNull BufferedWriter bw,
			@NonNull Exporter.DateFmt dateFmt) throws IOException {
		final StdPeriod lap = stdWorkout.getStdPeriodWorkout();

		bw.write("<Lap StartTime=\"" + dateFmt.fmt(stdWorkout.getStartTime()) + "\">");
		{
			final float totalTimeSec = lap.getActiveDurationMs() / 1000;
			bw.write("<TotalTimeSeconds>" + totalTimeSec + "</TotalTimeSeconds>");

			// Missing distance or maximum speed is written as 0.0, whereas calories and heart rate
			// are left out when they are absent.
			final double distanceMeters = lap.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0.0);
			bw.write("<DistanceMeters>" + distanceMeters + "</DistanceMeters>");

			final double lapMaxSpeed = lap.getValue(CruxDataType.SPEED, CruxAvgType.MAX, 0.0);
			bw.write("<MaximumSpeed>" + lapMaxSpeed + "</MaximumSpeed>");

			final Double calories = lap.getValue(CruxDataType.CALORIES, CruxAvgType.ACCUM);
			if (calories != null) {
				bw.write("<Calories>" + calories.intValue() + "</Calories>");
			}

			final Double avgHrBpm = lap.getValue(CruxDataType.HEARTRATE, CruxAvgType.AVG);
			final Double maxHrBpm = lap.getValue(CruxDataType.HEARTRATE, CruxAvgType.MAX);

			if ((avgHrBpm != null) && (maxHrBpm != null)) {
				// The stored value is scaled by 60 and truncated, so 2.5 becomes 150. An average
				// that ends up at 0 is raised to 1; the maximum is not.
				int avgHrBpmInt = (int) (avgHrBpm * 60);
				int maxHrBpmInt = (int) (maxHrBpm * 60);
				if (avgHrBpmInt == 0) {
					avgHrBpmInt = 1;
				}

				bw.write("<AverageHeartRateBpm>");
				bw.write("<Value>" + avgHrBpmInt + "</Value>");
				bw.write("</AverageHeartRateBpm>");

				bw.write("<MaximumHeartRateBpm>");
				bw.write("<Value>" + maxHrBpmInt + "</Value>");
				bw.write("</MaximumHeartRateBpm>");
			}

			bw.write("<Intensity>Active</Intensity>");

			// Written only when it is positive after scaling, and capped at 254: 4.5 scales to
			// 270, which is written as 254.
			int avgCadenceRpm = (int) (lap.getValue(CruxDataType.CADENCE, CruxAvgType.AVG, 0.0) * 60);
			if (avgCadenceRpm > 0) {
				if (avgCadenceRpm > 254)
					avgCadenceRpm = 254;
				bw.write("<Cadence>" + avgCadenceRpm + "</Cadence>");
			}

			bw.write("<TriggerMethod>Manual</TriggerMethod>");
		}
		bw.write("</Lap>");
	}

	/**
	 * Each lap header is filled from that lap's own summary period, fetched by the sample's lap
	 * index.
	 */
	private static void writeLaps(@NonNull final StdWorkout stdWorkout, @NonNull final BufferedWriter bw,
			@NonNull final Exporter.DateFmt dateFmt, @Nullable final Exporter.ExportListener listener)
			throws IOException {
		final int totalSampleCount = stdWorkout.getSampleCount(); // For progress %

		final int workoutType = stdWorkout.getCruxWorkoutType();

		// Optional data
		final boolean hasCadence = CruxWorkoutType.isBike(workoutType);
		final boolean hasRunData = CruxWorkoutType.isRun(workoutType);

		// Optional extensions
		final boolean hasRoute = stdWorkout.contains(CruxDataType.LAT_ROUTE);

		// Route coordinates are preferred whenever route latitude exists. Longitude follows the
		// same choice, so latitude and longitude always come from the same source.
		final CruxDataType latDt = hasRoute ? CruxDataType.LAT_ROUTE : CruxDataType.LAT_GPS;
		final CruxDataType lonDt = hasRoute ? CruxDataType.LON_ROUTE : CruxDataType.LON_GPS;
		final CruxDataType eleDt = getElevationDataType(stdWorkout);

		final boolean hasExtRunCadence = hasRunData && stdWorkout.contains(CruxDataType.CADENCE_RUN);
		final boolean hasExtRunSpeed = hasRunData && stdWorkout.contains(CruxDataType.SPEED_RUN);

		final boolean hasExtBikePower = hasCadence && stdWorkout.contains(CruxDataType.POWER_BIKE);
		final boolean hasExtBikeSpeed = hasCadence && stdWorkout.contains(CruxDataType.SPEED_BIKE);

		// The anonymous looper can capture only final locals, so its mutable state lives in atomic
		// holders. Because lastPctProgress starts at 0, a 0% step is never reported.
		final AtomicInteger lastPctProgress = new AtomicInteger(0);

		// Starts at -1, so the first active sample gets 0. Only active samples advance it: with
		// active samples at indices 0, 1 and 3 and an inactive one at 2, their times are start,
		// start+1s and start+2s.
		final AtomicInteger secondsAtomic = new AtomicInteger(-1);
		final AtomicInteger lastLapIndexAtomic = new AtomicInteger(-1);
		// onStdSample cannot throw IOException, so a failure is stored here and rethrown once loop
		// returns.
		final AtomicReference<IOException> exceptionAtomic = new AtomicReference<>(null);
		final AtomicBoolean writeTgtPointsIsOpen = new AtomicBoolean(false);

		stdWorkout.loop(new StdSample.Looper() {
			@Override
			public boolean onStdSample(int sampleIndex, @NonNull StdSample stdSample) {
				// For example, index 5 of 250 gives 2. The listener is called only when this
				// integer percent changes.
				final int pctDone = (int) (sampleIndex * 100. / totalSampleCount);

				if (lastPctProgress.getAndSet(pctDone) != pctDone) {
					if (listener != null) {
						listener.onExportProgress(pctDone, sampleIndex, totalSampleCount);
					}
				}

				// Inactive samples still count toward progress but write nothing and do not
				// advance the seconds counter.
				if (!stdSample.isActive()) {
					return true;
				}

				try {
					final int seconds = secondsAtomic.incrementAndGet();
					final int currentLapIndex = stdSample.getLapIndex();
					final StdPeriod lap = stdWorkout.getStdPeriodLap(currentLapIndex);

					// A new Lap opens only when the index is higher than the last one written; an
					// equal or lower index keeps adding to the current Track.
					if (currentLapIndex > lastLapIndexAtomic.get()) {
						// Start of a new lap!
						if (writeTgtPointsIsOpen.get()) {
							// Not first lap - close current lap

							bw.write("</Track>");
							bw.write("</Lap>");
							writeTgtPointsIsOpen.set(false);
						}

						// This is the same time as the lap's first Trackpoint, so each Lap
						// StartTime matches its first point.
						final TimeInstant timestamp = stdWorkout.getStartTime().addMs(seconds * 1000);

						bw.write("<Lap StartTime=\"" + dateFmt.fmt(timestamp) + "\">");
						{
							final float totalTimeSec = lap.getActiveDurationMs() / 1000;
							bw.write("<TotalTimeSeconds>" + totalTimeSec + "</TotalTimeSeconds>");

							final double distanceMeters = lap.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0.0);
							bw.write("<DistanceMeters>" + distanceMeters + "</DistanceMeters>");

							final double lapMaxSpeed = lap.getValue(CruxDataType.SPEED, CruxAvgType.MAX, 0.0);
							bw.write("<MaximumSpeed>" + lapMaxSpeed + "</MaximumSpeed>");

							final Double calories = lap.getValue(CruxDataType.CALORIES, CruxAvgType.ACCUM);
							if (calories != null) {
								bw.write("<Calories>" + calories.intValue() + "</Calories>");
							}

							final Double avgHrBpm = lap.getValue(CruxDataType.HEARTRATE, CruxAvgType.AVG);
							final Double maxHrBpm = lap.getValue(CruxDataType.HEARTRATE, CruxAvgType.MAX);

							if ((avgHrBpm != null) && (maxHrBpm != null)) {
								int avgHrBpmInt = (int) (avgHrBpm * 60);
								int maxHrBpmInt = (int) (maxHrBpm * 60);
								if (avgHrBpmInt == 0) {
									avgHrBpmInt = 1;
								}

								bw.write("<AverageHeartRateBpm>");
								bw.write("<Value>" + avgHrBpmInt + "</Value>");
								bw.write("</AverageHeartRateBpm>");

								bw.write("<MaximumHeartRateBpm>");
								bw.write("<Value>" + maxHrBpmInt + "</Value>");
								bw.write("</MaximumHeartRateBpm>");
							}

							bw.write("<Intensity>Active</Intensity>");

							int avgCadenceRpm = (int) (lap.getValue(CruxDataType.CADENCE, CruxAvgType.AVG, 0.0) * 60);
							if (avgCadenceRpm > 0) {
								if (avgCadenceRpm > 254)
									avgCadenceRpm = 254;
								bw.write("<Cadence>" + avgCadenceRpm + "</Cadence>");
							}

							bw.write("<TriggerMethod>Manual</TriggerMethod>");
						}
						bw.write("<Track>");
						writeTgtPointsIsOpen.set(true);
					}
					lastLapIndexAtomic.set(currentLapIndex);

					bw.write("<Trackpoint>");

					final TimeInstant timestamp = stdWorkout.getStartTime().addMs(seconds * 1000);
					bw.write("<Time>" + dateFmt.fmt(timestamp) + "</Time>");

					final Double latDeg = stdSample.getValue(latDt);
					final Double lonDeg = stdSample.getValue(lonDt);

					if ((latDeg != null) && (lonDeg != null)) {
						bw.write("<Position>");
						bw.write("<LatitudeDegrees>" + latDeg + "</LatitudeDegrees>");
						bw.write("<LongitudeDegrees>" + lonDeg + "</LongitudeDegrees>");
						bw.write("</Position>");
					}

					if (eleDt != null) {
						final Double elevationMeters = stdSample.getValue(eleDt);
						if (elevationMeters != null) {
							bw.write("<AltitudeMeters>" + elevationMeters + "</AltitudeMeters>");
						}
					}

					final Double distMeters = stdSample.getValue(CruxDataType.DISTANCE);
					if (distMeters != null) {
						bw.write("<DistanceMeters>" + distMeters + "</DistanceMeters>");
					}

					// Uses the same ×60 scaling as the lap average. A missing value gives 0, and
					// both 0 and results above 255 leave the element out.
					int heartRateBpm = (int) (stdSample.getValue(CruxDataType.HEARTRATE, 0.0) * 60);
					if ((heartRateBpm > 0) && (heartRateBpm <= 255)) {
						bw.write("<HeartRateBpm>");
						bw.write("<Value>" + heartRateBpm + "</Value>");
						bw.write("</HeartRateBpm>");
					}

					if (hasCadence) {
						// Scaled by 60 and capped at 254, with no lower bound here.
						final Double cadenceRpm = stdSample.getValue(CruxDataType.CADENCE_BIKE);
						if (cadenceRpm != null) {
							int cadenceInt = (int) (cadenceRpm * 60);
							if (cadenceInt > 254)
								cadenceInt = 254;
							bw.write("<Cadence>" + cadenceInt + "</Cadence>");
						}
					}

					// The extension block is written only when the workout has one of the run or
					// bike extension types. The bike branch wins when bike power or speed is
					// present; otherwise the footpod branch is used.
					if (hasExtRunCadence || hasExtRunSpeed || hasExtBikePower || hasExtBikeSpeed) {
						bw.write("<Extensions>");

						bw.write("<TPX xmlns=\"" + "http://www.garmin.com/xmlschemas/ActivityExtension/v2\"");
						if (hasExtBikePower || hasExtBikeSpeed) {
							bw.write(" CadenceSensor=\"Bike\">");

							final Double speedMps = stdSample.getValue(CruxDataType.SPEED_BIKE);
							if (speedMps != null) {
								bw.write("<Speed>" + speedMps + "</Speed>"); // M/S
							}

							final Double powerW = stdSample.getValue(CruxDataType.POWER_BIKE);
							if (powerW != null) {
								bw.write("<Watts>" + powerW.intValue() + "</Watts>"); // W
							}
						} else {
							bw.write(" CadenceSensor=\"Footpod\">");

							final Double speedMps = stdSample.getValue(CruxDataType.SPEED_RUN);
							if (speedMps != null) {
								bw.write("<Speed>" + speedMps + "</Speed>"); // M/S
							}

							final Double cadenceRpm = stdSample.getValue(CruxDataType.CADENCE_RUN);
							if (cadenceRpm != null) {
								// The value is scaled by 60, truncated, then doubled, so the
								// result is always even: 1.5 gives 90 and then 180. It is capped
								// at 254.
								int cadenceInt = (int) (cadenceRpm * 60) * 2;
								cadenceInt = cadenceInt <= 254 ? cadenceInt : 254;
								bw.write("<RunCadence>" + cadenceInt + "</RunCadence>");
							}
						}
						bw.write("</TPX>");

						bw.write("</Extensions>");
					}

					bw.write("</Trackpoint>");
				} catch (IOException e) {
					L.e("onStdSample IOException", e);
					e.printStackTrace();
					// false is returned to the looper, and the stored exception is rethrown after
					// loop returns, so exportSync reports the failure.
					exceptionAtomic.set(e);
					return false;
				}

				return true;
			}
		});

		// Rethrown before the closing tags, so a failed export leaves its Lap and Track open and
		// exportSync returns false.
		final IOException exception = exceptionAtomic.get();
		if (exception != null) {
			throw exception;
		}

		// The flag is false only when no active sample was written; the Activity then has no Lap
		// at all.
		if (writeTgtPointsIsOpen.get()) {
			// Close last lap + track
			bw.write("</Track>");
			bw.write("</Lap>");
		}
	}

}
