/*
 * Builds one RunKeeper activity JSON object from a StdWorkout sampled once per second and writes
 * it to a file. exportSync reads whole-workout totals from the workout's StdPeriod, then makes
 * three separate passes over the samples to build the GPS path, distance and heart-rate arrays,
 * and adds each array only when it is non-empty. Each pass keeps its mutable state in final atomic
 * holders so its anonymous looper can update it, and a JSON error inside a pass is stored and
 * rethrown once the loop returns. exportAsync runs the same export on an AsyncTask and relays
 * progress and completion to the caller's listener.
 */
package com.ralrevio.support.export;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.support.stdworkout.StdPeriod;
import com.ralrevio.support.stdworkout.StdSample;
import com.ralrevio.support.stdworkout.StdWorkout;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to export a StdWorkout into RunKeeper JSON.
 */
public class ExporterRunKeeper {

    // E, d MMM yyyy HH:mm:ss
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss", Locale.US);

    /**
     * Shared by every static method here; the per-sample callbacks also log through it.
     */
    private final static Logger L = new Logger("ExporterRunKeeper");

    /**
     * Write a StdWorkout to file as JSON.
     * Note. This is an asynchronous call.
     */
    public static void exportAsync(final StdWorkout swo, final @NonNull File jsonFile,
                                   final @NonNull Exporter.ExportListener listener) {
        // doInBackground runs exportSync off the main thread, while onProgressUpdate and
        // onPostExecute deliver to the caller's listener on the main thread.
        AsyncTask<Void, Integer, Void> task = new AsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The boolean result is discarded, so the caller's listener gets onExportComplete
                // whether or not the file was written.
                exportSync(swo, jsonFile, new Exporter.ExportListener() {
                    @Override
                    public void onExportProgress(int percent, int sampleNum, int sampleCount) {
                        // Packs the three progress values into one varargs call; onProgressUpdate
                        // unpacks them in the same order.
                        publishProgress(percent, sampleNum, sampleCount);
                    }

                    // Left empty because onPostExecute reports completion once the background work
                    // returns.
                    @Override
                    public void onExportComplete() {
                        // task complete
                    }
                });
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // Index 0 is percent, 1 is the sample number and 2 is the sample count, matching
                // the publishProgress call above.
                listener.onExportProgress(values[0], values[1], values[2]);
            }

            @Override
            protected void onPostExecute(Void result) {
                listener.onExportComplete();
            }
        };
        // Each call builds a fresh task, since an AsyncTask instance can only be executed once.
        task.execute();
    }

    /**
     * Write a StdWorkout to a JSON file.
     *
     * @return true if file was created (IO errors might cause some data to be missing).
     */
    public static boolean exportSync(final StdWorkout swo, final @NonNull File jsonFile,
                                     final @NonNull Exporter.ExportListener listener) {
        int wot = swo.getCruxWorkoutType();
        // Computed before the rate check, but only written into the activity near the end.
        String type = CruxWorkoutType.getRunKeeperActivityType(wot);

        int rate = swo.getSamplePeriodSec();
        // Every per-sample timestamp below is the sample index plus one, so it counts seconds only
        // when the period is exactly one second.
        if (rate != 1)
            throw new AssertionError("RunKeeper can only export StdWorkout sampled at 1Hz 1000ms");

        L.i("export", swo, jsonFile);

        StdPeriod period = swo.getStdPeriodWorkout();

        BufferedWriter jsonFileWriter = null;

        try {
            JSONObject jsonActivity = new JSONObject();

            // The three passes each walk every sample; a JSONException in any of them skips the
            // file write and lands in the catch below.
            JSONArray jsonPath = getWorkoutPathJSON(swo, listener);
            JSONArray jsonDistance = getWorkoutDistanceJSON(swo, listener);
            JSONArray jsonHeartRate = getWorkoutHeartrateJSON(swo, listener);
            // Integer division truncates, so 90999 ms becomes a duration of 90.
            int duration = (int) (period.getTotalDurationMs() / 1000);

            // Required fields
            jsonActivity.put("start_time", swo.getStartTime().format(DATE_FORMAT));
            jsonActivity.put("duration", duration);

            // Optional fields

            int runKeeperCalories = (int) Math.round(period.getValue(CruxDataType.CALORIES, CruxAvgType.ACCUM, 0d));
            // The 0d default means absent calories round to 0 and the field is omitted; 0.4 also
            // rounds to 0 and is left out.
            if (runKeeperCalories > 0)
                jsonActivity.put("total_calories", runKeeperCalories);

            // Kept as a double, unlike calories, and written only when positive.
            double runKeeperDistance = period.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0d);
            if (runKeeperDistance > 0)
                jsonActivity.put("total_distance", runKeeperDistance);

            jsonActivity.put("type", type);
            // Empty arrays are left out entirely rather than written as [].
            if (jsonPath.length() > 0) {
                jsonActivity.put("path", jsonPath);
            }
            if (jsonDistance.length() > 0) {
                jsonActivity.put("distance", jsonDistance);
            }
            if (jsonHeartRate.length() > 0) {
                jsonActivity.put("heart_rate", jsonHeartRate);
            }

            // The period's average is scaled by 60 and rounded, so an average of 2.5 becomes 150.
            int avgHeartRate = (int) Math.round(60 * period.getValue(CruxDataType.HEARTRATE, CruxAvgType.AVG, 0d));
            if (avgHeartRate > 0)
                jsonActivity.put("average_heart_rate", avgHeartRate);

            // The writer is opened only after the whole object is built, so a JSON error leaves
            // the file untouched.
            jsonFileWriter = new BufferedWriter(new FileWriter(jsonFile.getAbsoluteFile()));
            jsonFileWriter.write(jsonActivity.toString());
            // The finally block still runs after this return and closes the writer, which flushes
            // the buffered text.
            return true;
        } catch (IOException e) {
            L.e("export IOException", e.getMessage());
            e.printStackTrace();
        } catch (JSONException e) {
            L.e("export JSONException", e.getMessage());
            e.printStackTrace();
        } finally {
            // The writer is null when the failure came before it was opened.
            if (jsonFileWriter != null) {
                try {
                    jsonFileWriter.close();
                } catch (IOException e) {
                    L.e("export IOException (close out)", e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        // Reached only through one of the catch blocks.
        return false;
    }

    /**
     * Emits one entry per sample that has a distance value; samples without one are skipped and
     * their index is not reused.
     */
    private static JSONArray getWorkoutDistanceJSON(final StdWorkout swo,
                                                    final @NonNull Exporter.ExportListener listener)
            throws JSONException {
        final JSONArray jsonDistance = new JSONArray();
        final int sampleCount = swo.getSampleCount();
        final AtomicInteger percent = new AtomicInteger(0);

        // Holds the first JSON error from the callback, because an anonymous class can only
        // capture final locals.
        final AtomicReference<JSONException> e = new AtomicReference<JSONException>(null);

        swo.loop(new StdSample.Looper() {
            @Override
            public boolean onStdSample(int idx, @NonNull StdSample sample) {
                int pct = (int) (0 + 100 * ((double) idx / sampleCount) * 0);
                // getAndSet stores the new percent and reports only when it differs from the
                // previous one, which starts at 0.
                if (percent.getAndSet(pct) != pct) {
                    listener.onExportProgress(pct, idx, sampleCount);
                }

                Double distance = sample.getValue(CruxDataType.DISTANCE);
                if (distance != null) {
                    JSONObject jsonSample = new JSONObject();
                    try {
                        jsonSample.put("timestamp", idx + 1);
                        jsonSample.put("distance", distance);
                        jsonDistance.put(jsonSample);
                    } catch (JSONException e1) {
                        L.e("onStdSample JSONException", e1);
                        e1.printStackTrace();
                        // The callback returns false after storing the error, and the error is
                        // rethrown once the loop returns.
                        e.set(e1);
                        return false;
                    }
                }
                return true;
            }
        });

        JSONException je = e.get();
        if (je != null)
            throw je;
        return jsonDistance;
    }

    /**
     * Unlike distance, heart rate is taken from active samples only, and zero or missing readings
     * are dropped.
     */
    private static JSONArray getWorkoutHeartrateJSON(final StdWorkout swo,
                                                     final @NonNull Exporter.ExportListener listener)
            throws JSONException {
        final JSONArray jsonHeartrate = new JSONArray();
        final int sampleCount = swo.getSampleCount();
        final AtomicInteger percent = new AtomicInteger(0);

        final AtomicReference<JSONException> e = new AtomicReference<JSONException>(null);

        swo.loop(new StdSample.Looper() {
            @Override
            public boolean onStdSample(int idx, @NonNull StdSample sample) {
                int pct = (int) (0 + 100 * ((double) idx / sampleCount) * 0);
                if (percent.getAndSet(pct) != pct) {
                    listener.onExportProgress(pct, idx, sampleCount);
                }

                // A missing value defaults to 0 and so fails the check below; a stored 1.2 becomes
                // 72 before rounding.
                double hr = 60 * sample.getValue(CruxDataType.HEARTRATE, 0d);
                if (hr > 0) {
                    if (sample.isActive()) {
                        JSONObject jsonSample = new JSONObject();
                        try {
                            jsonSample.put("timestamp", idx + 1);
                            jsonSample.put("heart_rate", Math.round(hr));
                        } catch (JSONException e1) {
                            L.e("onStdSample JSONException", e1);
                            e1.printStackTrace();
                            e.set(e1);
                            return false;
                        }
                        // Placed after the try because the array's put of an object is not
                        // expected to throw here, only the puts into the sample object.
                        jsonHeartrate.put(jsonSample);
                    }
                }
                return true;
            }
        });

        JSONException je = e.get();
        if (je != null)
            throw je;
        return jsonHeartrate;
    }

    /**
     * Emits one point per sample that has both latitude and longitude, labelling each point start,
     * end, pause, resume or gps.
     */
    private static JSONArray getWorkoutPathJSON(final StdWorkout swo,
                                                final @NonNull Exporter.ExportListener listener)
            throws JSONException {
        final JSONArray jsonPath = new JSONArray();
        final int sampleCount = swo.getSampleCount();
        final AtomicBoolean first = new AtomicBoolean(true);
        // Records whether the last labelled point was a pause, so the next active point can be
        // marked resume.
        final AtomicBoolean prevPause = new AtomicBoolean(false);
        final AtomicInteger percent = new AtomicInteger(0);

        final AtomicReference<JSONException> e = new AtomicReference<JSONException>(null);

        swo.loop(new StdSample.Looper() {
            @Override
            public boolean onStdSample(int idx, @NonNull StdSample sample) {
                int pct = (int) (0 + 100 * ((double) idx / sampleCount) * 0);
                if (percent.getAndSet(pct) != pct) {
                    listener.onExportProgress(pct, idx, sampleCount);
                }

                Double lat = sample.getValue(CruxDataType.LAT_GPS);
                Double lon = sample.getValue(CruxDataType.LON_GPS);
                if ((lat != null) && (lon != null)) {
                    Double alt = sample.getValue(CruxDataType.ELEVATION_GPS);
                    if (alt == null) {
                        // A missing elevation is written as 0.0 rather than dropping the point.
                        alt = 0.0;
                    }

                    final String type;
                    // Checked first, so the first located sample is labelled start even if it is
                    // inactive or the last one.
                    if (first.get()) {
                        first.set(false);
                        type = "start";
                    } else if (idx == (sampleCount - 1)) {
                        type = "end";
                    } else if (!sample.isActive()) {
                        type = "pause";
                        prevPause.set(true);
                    } else if (prevPause.get()) {
                        type = "resume";
                        prevPause.set(false);
                    } else {
                        type = "gps";
                    }

                    JSONObject jsonSample = new JSONObject();
                    try {
                        // Index 0 becomes timestamp 1, matching the distance and heart-rate
                        // arrays.
                        jsonSample.put("timestamp", idx + 1);
                        jsonSample.put("latitude", lat);
                        jsonSample.put("longitude", lon);
                        jsonSample.put("altitude", alt);
                        jsonSample.put("type", type);
                        jsonPath.put(jsonSample);
                    } catch (JSONException e1) {
                        L.e("getWorkoutPathJSON JSONException", e1);
                        e1.printStackTrace();
                        e.set(e1);
                        return false;
                    }
                }

                return true;
            }
        });

        // Rethrowing here lets exportSync's catch handle errors from the callback the same way as
        // errors outside it.
        JSONException je = e.get();
        if (je != null)
            throw je;
        return jsonPath;
    }
}
