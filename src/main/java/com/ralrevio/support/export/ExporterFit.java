/*
 * Writes a workout to a FIT file by driving StdFitBuilder through a set order of calls. The order
 * is open, then startWorkout, then one add per sample with pause, resume and lap events inserted
 * as the samples cross them, then stopWorkout and close. exportAsync runs the same work on an
 * AsyncTask and forwards progress to the main thread. Every time passed to the builder first goes
 * through roundDownTo with a 1000 ms step.
 */
package com.ralrevio.support.export;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.NumberUtils;
import com.ralrevio.support.export.Exporter.ExportListener;
import com.ralrevio.support.stdworkout.StdFitBuilder;
import com.ralrevio.support.stdworkout.StdPeriod;
import com.ralrevio.support.stdworkout.StdSample;
import com.ralrevio.support.stdworkout.StdWorkout;

import java.io.File;

public class ExporterFit {

	private static final Logger L = new Logger("ExporterFit");

	public static void exportAsync(@NonNull final StdWorkout stdWorkout, @NonNull final File exportFile, 
			@Nullable final ExportListener listener) {
		// The inner listener's onExportComplete is empty. Completion is reported once, from
		// onPostExecute on the main thread, after the background work returns.
		new AsyncTask<Void, Integer, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				exportSync(stdWorkout, exportFile, new ExportListener() {
					
					@Override
					public void onExportProgress(int percent, int sampleIndex, int sampleCount) {
						publishProgress(percent, sampleIndex, sampleCount);
					}
					
					@Override
					public void onExportComplete() {
					}
				});
				
				return null;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				if (listener != null) {
					listener.onExportProgress(values[0], values[1], values[2]);
				}
			}

			@Override
			protected void onPostExecute(Void result) {
				if (listener != null) {
					listener.onExportComplete();
				}
			}
		}.execute();
	}

	public static boolean exportSync(@NonNull final StdWorkout stdWorkout, @NonNull File exportFile, 
			@Nullable final ExportListener listener) {


		StdPeriod stdPeriodWorkout = stdWorkout.getStdPeriodWorkout();

		long startTimeMs = NumberUtils.roundDownTo(stdPeriodWorkout.getStartTimeMs(), 1000L);				
		// The end is the rounded duration added to the rounded start, not the rounding of their
		// sum.
		long endTimeMs = NumberUtils.roundDownTo(stdPeriodWorkout.getTotalDurationMs(), 1000L) + startTimeMs;
		String deviceId = stdPeriodWorkout.getDeviceId();
		int workoutId = stdPeriodWorkout.getWorkoutId();
		int cruxWorkoutType = stdPeriodWorkout.getCruxWorkoutType();
		String workoutName = stdWorkout.getName();
		// The final lap (index lapCount - 1) is fetched up front for stopWorkout. The loop below
		// only closes laps that come before a sample's lap index.
		StdPeriod stdPeriodLap = stdWorkout.getStdPeriodLap(stdWorkout.getLapCount() - 1);

		L.i("exportSync startTimeMs", startTimeMs);
		L.i("exportSync endTimeMs", endTimeMs);
		L.i("exportSync deviceId", deviceId);
		L.i("exportSync workoutId", workoutId);
		L.i("exportSync cruxWorkoutType", cruxWorkoutType);
		L.i("exportSync workoutName", workoutName);

		final StdFitBuilder stdFitBuilder = new StdFitBuilder();
		
		stdFitBuilder.open(exportFile);

		stdFitBuilder.startWorkout(startTimeMs, deviceId, workoutId, cruxWorkoutType, workoutName);
		
		final int sampleCount = stdWorkout.getSampleCount();
		stdWorkout.loop(new StdSample.Looper() {

			// Looper state. active starts true, so the first change to inactive emits a pause.
			// lapIndex counts the laps already written, and percent is the last percent reported.
			boolean active = true;

			int lapIndex = 0;

			int percent = 0;
			
			@Override
			public boolean onStdSample(int sampleIndex, @NonNull StdSample stdSample) {
				
				if (listener != null) {
					// Reports only when the whole percent changes. With 250 samples, index 3 and
					// index 4 both give 1 and index 5 gives 2. Index 0 gives 0, which matches the
					// initial value, so it is not reported.
					int percentNow = (int) (sampleIndex * 100.0 / sampleCount);
					if (this.percent != percentNow) {
						this.percent = percentNow;
						listener.onExportProgress(percentNow, sampleIndex, sampleCount);
					}
				}
				
				boolean active = stdSample.isActive();
				long sampleTimeMs = NumberUtils.roundDownTo(stdSample.getTimeMs(), 1000L);

				// Pause and resume are emitted only on a change of state, stamped with this
				// sample's rounded time.
				if (this.active && !active) {
					L.i("exportSync onStdSample pause", sampleTimeMs);
					stdFitBuilder.pauseWorkout(sampleTimeMs, true);
					this.active = false;
				} else if (!this.active && active) {
					L.i("exportSync onStdSample resume", sampleTimeMs);
					stdFitBuilder.resumeWorkout(sampleTimeMs, true);
					this.active = true;
				}

				int lapIndex = stdSample.getLapIndex();
				// The while loop closes every lap passed since the last sample. If the lap index
				// jumps from 0 to 2, laps 0 and 1 are both written at this sample's time.
				while (lapIndex > this.lapIndex) {
					L.i("exportSync onStdSample lap", this.lapIndex, sampleTimeMs);
					StdPeriod stdPeriodLap = stdWorkout.getStdPeriodLap(this.lapIndex++);
					stdFitBuilder.lapWorkout(sampleTimeMs, stdPeriodLap);
				}

				stdFitBuilder.add(stdSample);
				stdFitBuilder.flushOld();
				return true;
			}
		});

		// Closes the workout with the computed end time and with the whole-workout and final-lap
		// periods.
		stdFitBuilder.stopWorkout(endTimeMs, stdPeriodWorkout, stdPeriodLap);
		stdFitBuilder.close(null);

		L.i("exportSync done");
		
		return true;
	}
}
