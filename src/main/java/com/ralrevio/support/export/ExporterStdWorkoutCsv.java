/*
 * Writes every sample of a StdWorkout as one CSV row through CsvLogger. exportSync first chooses
 * the columns: three time and activity columns, plus either fixed localized titles or every
 * CruxDataType name. It then builds the logger, loops over the samples setting cells and ending
 * each row, and closes the logger. exportAsync runs the same export with the localized titles on
 * an AsyncTask and passes progress and completion to the main thread. Cells are set using the same
 * title strings the columns were added with.
 */
package com.ralrevio.support.export;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.CsvLogger;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.support.R;
import com.ralrevio.support.stdworkout.StdSample;
import com.ralrevio.support.stdworkout.StdWorkout;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class ExporterStdWorkoutCsv {

    private static final Logger L = new Logger("ExporterStdWorkoutCsv");

    /**
     * The main exporter takes an already loaded StdWorkout and exports it as a nice CSV file.
     */
    @SuppressLint("StaticFieldLeak")
    public static void exportAsync(@NonNull final Context context,
                                   @NonNull final StdWorkout stdWorkout, @NonNull final File csvFile,
                                   @NonNull final Exporter.ExportListener listener) {

        // The anonymous task keeps context and listener referenced until it finishes; the lint
        // warning about this is suppressed.
        new AsyncTask<Void, Integer, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                // Always exports with the nice column names. Completion is reported from
                // onPostExecute, but not when exportSync returned early because build failed.
                return exportSync(context, stdWorkout, csvFile, true, new Exporter.ExportListener() {
                    @Override
                    public void onExportProgress(int progressPercent, int sampleIndex, int samples) {
                        // Moves the three progress values to onProgressUpdate on the main thread,
                        // in the order percent, sample index, sample count.
                        publishProgress(progressPercent, sampleIndex, samples);
                    }

                    @Override
                    public void onExportComplete() {
                    }
                });
            }

            @Override
            protected void onProgressUpdate(@NonNull Integer... values) {
                // Unpacks the values in the same order publishProgress packed them.
                listener.onExportProgress(values[0], values[1], values[2]);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // A false result, which happens when the logger could not be built, produces no
                // callback.
                if (result) {
                    listener.onExportComplete();
                }
            }

        }.execute();
    }

    /**
     * The main exporter takes an already loaded StdWorkout and exports it as a CSV file.
     *
     * @param isNiceCsv when true the csv columns will be the nice names, e.g. Heartrate not HEARTRATE
     * @return false if the file could not be opened
     */
    public static boolean exportSync(@NonNull final Context context, @NonNull final StdWorkout stdWorkout,
                                  @NonNull final File csvFile, boolean isNiceCsv,
                                  @Nullable final Exporter.ExportListener listener) {

        // sampleCount is the divisor for the progress percent: sample 50 of 200 gives 25.
        final int sampleCount = stdWorkout.getSampleCount();
        final AtomicInteger percent = new AtomicInteger(0);

        CsvLogger.Builder builder = new CsvLogger.Builder(csvFile, false);
        // The localized titles are read once here; the same strings serve as column names and as
        // the keys for setCell in the loop.
        final String tTs = context.getString(R.string.csv_export_titles_time_stamp_unix_ms);
        final String tTsStr = context.getString(R.string.csv_export_titles_time_stamp_hh_mm_ss_mmm);
        final String tTActive = context.getString(R.string.csv_export_titles_active_t_f);
        final String tLatDeg = context.getString(R.string.csv_export_titles_latitude_deg);
        final String tLonDeg = context.getString(R.string.csv_export_titles_longitude_deg);
        final String tHeartrateBpm = context.getString(R.string.csv_export_titles_heartrate_bpm);
        final String tSpeedMps = context.getString(R.string.csv_export_titles_speed_mps);
        final String tDistanceM = context.getString(R.string.csv_export_titles_distance_m);
        final String tCrankCadenceRpm = context.getString(R.string.csv_export_titles_crank_cadence_rpm);
        final String tRunCadenceSpm = context.getString(R.string.csv_export_titles_run_cadence_steps_min);
        final String tElevationM = context.getString(R.string.csv_export_titles_elevation_m);
        final String tPowerWatts = context.getString(R.string.csv_export_titles_power_watts);

        // Timestamps
        builder.addColumn(tTs);
        builder.addColumn(tTsStr);
        // These three fixed columns come first in both modes.
        builder.addColumn(tTActive);

        if (isNiceCsv) {
            builder.addColumn(tLatDeg);
            builder.addColumn(tLonDeg);
            builder.addColumn(tHeartrateBpm);
            builder.addColumn(tSpeedMps);
            builder.addColumn(tDistanceM);
            builder.addColumn(tCrankCadenceRpm);
            builder.addColumn(tRunCadenceSpm);
            builder.addColumn(tElevationM);
            builder.addColumn(tPowerWatts);
        } else {
            // Raw mode adds one column per CruxDataType, named after the enum constant, in VALUES
            // order.
            for (CruxDataType type : CruxDataType.VALUES) {
                final String title = type.name();
                if (title != null) {
                    builder.addColumn(title);
                }
            }
        }

        final CsvLogger csv;
        try {
            // If build throws IOException, the method returns false before any sample is read.
            csv = builder.build();
        } catch (IOException e) {
            L.e("exportSync IOException", e);
            e.printStackTrace();
            return false;
        }

        stdWorkout.loop(new StdSample.Looper() {
            @Override
            public boolean onStdSample(int sampleIndex, @NonNull StdSample stdSample) {
                // The percent is truncated, and the highest index is sampleCount minus 1: sample
                // 199 of 200 gives 99, so this loop never sends 100.
                final int p = (int) (sampleIndex * 100d / sampleCount);

                // The listener is optional and is called only when the percent changes, so the
                // samples that share one percent produce a single call.
                if (percent.getAndSet(p) != p) {
                    if (listener != null) {
                        listener.onExportProgress(p, sampleIndex, sampleCount);
                    }
                }

                final long ts = stdSample.getTimeMs();
                // A new formatter is created for each sample, so no formatter instance is shared
                // between calls.
                final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss:SSS", Locale.US);
                final TimeInstant timeInstant = TimeInstant.fromMillisecondsSinceRef(ts);
                // Each row gets the raw millisecond time, the formatted clock time and the active
                // flag before any data value.
                csv.setCell(tTs, ts);
                csv.setCell(tTsStr, timeInstant.format(dateFormat));
                csv.setCell(tTActive, stdSample.isActive());

                for (CruxDataType cruxDataType : CruxDataType.VALUES) {
                    final Double value = stdSample.getValue(cruxDataType);
                    // A null value leaves that type's cell unset for this row.
                    if (value != null) {
                        if (isNiceCsv) {
                            // Only the nine listed types have nice columns; any other type with a
                            // value is skipped in this mode.
                            switch (cruxDataType) {
                                case LAT:
                                    csv.setCell(tLatDeg, value);
                                    break;
                                case LON:
                                    csv.setCell(tLonDeg, value);
                                    break;
                                case HEARTRATE:
                                    // Heart rate and both cadences are multiplied by 60 to give
                                    // per-minute units, so 1.5 becomes 90; the other values are
                                    // written unchanged.
                                    csv.setCell(tHeartrateBpm, value * 60d);
                                    break;
                                case SPEED:
                                    csv.setCell(tSpeedMps, value);
                                    break;
                                case DISTANCE:
                                    csv.setCell(tDistanceM, value);
                                    break;
                                case CADENCE_BIKE:
                                    csv.setCell(tCrankCadenceRpm, value * 60d);
                                    break;
                                case CADENCE_RUN:
                                    csv.setCell(tRunCadenceSpm, value * 60d);
                                    break;
                                case ELEVATION:
                                    csv.setCell(tElevationM, value);
                                    break;
                                case POWER:
                                    csv.setCell(tPowerWatts, value);
                                    break;
                            }
                        } else {
                            final String title = cruxDataType.name();
                            if (title != null) {
                                csv.setCell(title, value);
                            }
                        }
                    }
                }

                // newLine ends the row, so it comes only after every cell for this sample has been
                // set.
                csv.newLine();
                return true;
            }
        });

        // The logger is closed once, after the loop, and true is returned without any check on the
        // loop's outcome.
        csv.close();
        return true;
    }
}
