/*
 * Converts a workout sampled once per second into a JSON activity and writes it to a file as one
 * line. exportSync builds a top-level object with activity type, fixed device fields, start time
 * in milliseconds and the default time zone id. It adds a metrics object whose data array gets one
 * row for each active sample at every tenth index. The columns in each row depend on which data
 * types the workout-wide period holds, and running totals kept between rows turn accumulated
 * values into per-row deltas or non-decreasing readings. exportAsync runs the same export on an
 * AsyncTask and passes progress and completion to the listener on the main thread.
 */
package com.ralrevio.support.export;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.support.stdworkout.StdPeriod;
import com.ralrevio.support.stdworkout.StdSample;
import com.ralrevio.support.stdworkout.StdWorkout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExporterNikeFuel {
    private static final Logger L = new Logger("ExporterNikeFuel");

    private static final String NIKE_FIELD_ACTIVITY_TYPE = "activityType";
    private static final String NIKE_FIELD_DEVICE_NAME = "deviceName";
    private static final String NIKE_FIELD_DEVICE_TYPE = "deviceType";
    private static final String NIKE_FIELD_START_TIME = "startTime";
    private static final String NIKE_FIELD_TIME_ZONE_NAME = "timeZoneName";
    private static final String NIKE_FIELD_DATA = "data";
    private static final String NIKE_FIELD_METRICS = "metrics";
    private static final String NIKE_FIELD_METRICS_INTERVAL_UNIT = "intervalUnit";
    private static final String NIKE_FIELD_METRICS_INTERVAL_VALUE = "intervalValue";
    private static final String NIKE_FIELD_METRICS_METRIC_TYPES = "metricTypes";

    /**
     * Mutable holder for running totals, so the anonymous Looper can update them across rows
     * without reassigning captured locals. Each total starts at 0, so the first row's delta is the
     * full accumulated value.
     */
    private static class StdSampleLoopHelper {
        double lastAccumStrides = 0;
        double lastAccumCalories = 0;
        double lastAccumFuel = 0;
        double lastAccumDistMeters = 0;
    }

    /**
     * Rejects duplicates while keeping insertion order. Every row adds its names in the same
     * column order, so the resulting list matches the column order of the data rows.
     */
    private static class UniqueList extends ArrayList<String> {
        static final long serialVersionUID = 1L;

        @Override
        public boolean add(@NonNull String object) {
            // Linear contains check; the list only ever holds a handful of metric names.
            if (!contains(object))
                return super.add(object);
            else return false;
        }
    }

    @SuppressLint("StaticFieldLeak")
    public static void exportAsync(@NonNull final StdWorkout stdWorkout, @NonNull final File file,
                                   @NonNull final Exporter.ExportListener listener) {

        // doInBackground runs exportSync off the main thread and discards its boolean result;
        // onPostExecute fires once doInBackground returns.
        new AsyncTask<Void, Integer, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {

                // Inner listener used on the worker thread; it only turns progress calls into
                // publishProgress so that the caller's listener is invoked on the main thread.
                Exporter.ExportListener backgroundExport = new Exporter.ExportListener() {

                    @Override
                    public void onExportProgress(int pct, int idx, int total) {
                        publishProgress(pct, idx, total);
                    }

                    @Override
                    public void onExportComplete() {
                        // Called from onPostExecute
                    }
                };

                exportSync(stdWorkout, file, backgroundExport);

                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // Progress is always published as three values (pct, idx, total); anything shorter
                // or holding nulls is ignored.
                if (values == null || values.length < 3 || values[0] == null || values[1] == null || values[2] == null)
                    return;

                listener.onExportProgress(values[0], values[1], values[2]);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                listener.onExportComplete();
            }
        }.execute();
    }

    /**
     * Returns true after the file is written and false on a JSONException from building the
     * top-level JSON. The AssertionError for a wrong sample period is not caught here and
     * propagates to the caller. Progress calls reach the listener synchronously, on the calling
     * thread.
     */
    public static boolean exportSync(@NonNull StdWorkout stdWorkout, @NonNull File file, @NonNull Exporter.ExportListener listener) {
        try {
            final int cruxWorkoutType = stdWorkout.getCruxWorkoutType();

            String nikeACtivityType = CruxWorkoutType.getNikeFuelActivityType(cruxWorkoutType);
            JSONObject jsonObject = new JSONObject();

            // Rows are taken every 10 samples and the interval is declared as 10 seconds, which
            // only holds if each sample is exactly one second apart.
            if (stdWorkout.getSamplePeriodSec() != 1)
                throw new AssertionError("Nike can only export StdWorkout sampled at 1Hz 1000ms");

            jsonObject.put(NIKE_FIELD_ACTIVITY_TYPE, nikeACtivityType);
            jsonObject.put(NIKE_FIELD_DEVICE_NAME, "Wahoo Fitness");
            jsonObject.put(NIKE_FIELD_DEVICE_TYPE, "PHONE");
            jsonObject.put(NIKE_FIELD_START_TIME, stdWorkout.getStartTime().asMs());
            // The zone of the device at export time is written, not the zone in which the workout
            // was recorded.
            jsonObject.put(NIKE_FIELD_TIME_ZONE_NAME, TimeZone.getDefault().getID());

            final JSONObject metrics = new JSONObject();
            jsonObject.put(NIKE_FIELD_METRICS, metrics);

            metrics.put(NIKE_FIELD_METRICS_INTERVAL_UNIT, "sec");
            // Must match the idx % 10 filter in the loop below.
            metrics.put(NIKE_FIELD_METRICS_INTERVAL_VALUE, 10);

            final UniqueList metricTypesSet = new UniqueList();

            final JSONArray data = new JSONArray();
            metrics.put(NIKE_FIELD_DATA, data);

            // Fallback positions for rows whose own sample has no GPS fix; null when the workout
            // has no such data type.
            final Double firstLat = getFirstSample(stdWorkout, CruxDataType.LAT_GPS);
            final Double firstLon = getFirstSample(stdWorkout, CruxDataType.LON_GPS);

            final int sampleCount = stdWorkout.getSampleCount();

            final StdPeriod stdPeriodWorkout = stdWorkout.getStdPeriodWorkout();

            // Each flag is decided once from the whole-workout period, so every row has the same
            // columns even when a given sample lacks a value. Missing sample values are written as
            // 0 or a carried-over value instead of being omitted.
            final boolean hasSpeed = stdPeriodWorkout.getValue(CruxDataType.SPEED, CruxAvgType.LAST) != null;
            final boolean hasLatGps = stdPeriodWorkout.getValue(CruxDataType.LAT_GPS, CruxAvgType.LAST) != null;
            final boolean hasHr = stdPeriodWorkout.getValue(CruxDataType.HEARTRATE, CruxAvgType.LAST) != null;
            final boolean hasBikePwr = stdPeriodWorkout.getValue(CruxDataType.POWER_BIKE, CruxAvgType.LAST) != null;
            final boolean hasDistance = stdPeriodWorkout.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM) != null;
            final boolean hasRunStrides = stdPeriodWorkout.getValue(CruxDataType.RUN_STRIDES, CruxAvgType.ACCUM) != null;
            final boolean hasCalories = stdPeriodWorkout.getValue(CruxDataType.CALORIES, CruxAvgType.ACCUM) != null;
            final boolean hasGrade = stdPeriodWorkout.getValue(CruxDataType.GRADE, CruxAvgType.LAST) != null;
            final boolean hasNikeFuel = stdPeriodWorkout.getValue(CruxDataType.NIKE_FUEL, CruxAvgType.ACCUM) != null;

            L.i("exportSync hasSpeed", hasSpeed);
            L.i("exportSync hasLatGps", hasLatGps);
            L.i("exportSync hasHr", hasHr);
            L.i("exportSync hasBikePwr", hasBikePwr);
            L.i("exportSync hasDistance", hasDistance);
            L.i("exportSync hasRunStrides", hasRunStrides);
            L.i("exportSync hasCalories", hasCalories);
            L.i("exportSync hasGrade", hasGrade);
            L.i("exportSync hasNikeFuel", hasNikeFuel);

            final StdSampleLoopHelper helper = new StdSampleLoopHelper();
            final AtomicInteger lastPct = new AtomicInteger(0);

            stdWorkout.loop(new StdSample.Looper() {

                @Override
                public boolean onStdSample(int idx, @NonNull StdSample sample) {
                    // Samples are 1 s apart, so indices 0, 10, 20… give one row per 10 s.
                    if (idx % 10 != 0) {
                        // Only every 10s
                        return true;
                    }

                    // Example: with 600 samples, idx 10 gives 1 (1.67 truncated) and idx 590 gives
                    // 98. 100 is never reached because idx stays below sampleCount.
                    final int pct = (int) (idx * 100.0 / sampleCount);

                    // Reports only when the percentage changes. Since lastPct starts at 0, idx 0
                    // is never reported.
                    if (lastPct.getAndSet(pct) != pct) {
                        listener.onExportProgress(pct, idx, sampleCount);
                    }

                    // Inactive samples produce no row and leave the running totals untouched. The
                    // next active row's delta therefore also covers the paused span: calories at
                    // 100 before a pause and 130 at resume give 30.
                    if (!sample.isActive()) {
                        return true;
                    }

                    // The row is attached to data before it is filled, so it is written even if
                    // every flag is false, giving an empty row.
                    final JSONArray array = new JSONArray();
                    data.put(array);

                    if (hasLatGps) {
                        metricTypesSet.add("elevation");
                        metricTypesSet.add("gpssignalstrength");
                        metricTypesSet.add("latitude");
                        metricTypesSet.add("longitude");

                        Double elevation = sample.getValue(CruxDataType.ELEVATION_GPS);

                        // Elevation is truncated to an integer with 0 for no value, and signal
                        // strength is a fixed 100.
                        array.put((elevation != null) ? elevation.intValue() : 0);	        			//elevation
                        array.put(100);								        			                    //gpssignalstrength

                        // A sample without a fix repeats the workout's first recorded latitude or
                        // longitude rather than leaving a gap.
                        Double latGps = sample.getValue(CruxDataType.LAT_GPS);
                        if (latGps != null)
                            array.put(latGps);                                                        //latitude
                        else
                            array.put(firstLat);                                                        //latitude

                        Double lonGps = sample.getValue(CruxDataType.LON_GPS);
                        if (lonGps != null)
                            array.put(lonGps);                                                        //longitude
                        else
                            array.put(firstLon);                                                        //longitude
                    }

                    if (hasHr) {
                        metricTypesSet.add("heartrate");
                        // The stored heart rate is multiplied by 60 and truncated, so 2.5 becomes
                        // 150; a missing value gives 0.
                        int heartrate = (int) (sample.getValue(CruxDataType.HEARTRATE, 0.0) * 60.0);
                        array.put(heartrate);														//bpm
                    }

                    if (hasBikePwr) {
                        metricTypesSet.add("watts");

                        Double bikePower = sample.getValue(CruxDataType.POWER_BIKE);
                        array.put((bikePower != null) ? bikePower.intValue() : 0);                  //watts
                    }

                    // Distance must be increasing
                    if (hasDistance) {
                        // The largest distance seen so far is kept, so a null or lower reading
                        // repeats the previous value.
                        metricTypesSet.add("distance");
                        Double accumDist = sample.getValue(CruxDataType.DISTANCE);
                        if (accumDist != null && accumDist > helper.lastAccumDistMeters)
                            helper.lastAccumDistMeters = accumDist;

                        try {
                            // Meters to kilometers: 1234.0 becomes 1.234.
                            array.put(helper.lastAccumDistMeters / 1000); //km
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }


                    if (hasSpeed) {
                        metricTypesSet.add("speed");
                        final Double speedKPH = sample.getValue(CruxDataType.SPEED);
                        // A missing speed is written as 0.0; the stored value is passed through
                        // without conversion.
                        final double speed = (speedKPH != null) ? speedKPH : 0.0;
                        try {
                            array.put(speed);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }


                    // Strides are converted to steps at two per stride: accumulated strides going
                    // from 40 to 43 give a delta of 3 and write 6. A null or non-increasing value
                    // writes 0 and keeps the old total.
                    if (hasRunStrides) {
                        metricTypesSet.add("steps");
                        Double accumStrides = sample.getValue(CruxDataType.RUN_STRIDES);
                        // Accum strides must be increasing; write the delta
                        if (accumStrides != null && accumStrides > helper.lastAccumStrides) {
                            double stridesDelta = (accumStrides - helper.lastAccumStrides);
                            helper.lastAccumStrides = accumStrides;
                            array.put((int)Math.round(stridesDelta * 2.0));//steps
                        }
                        else {
                            array.put(0);//steps
                        }
                    }


                    if (hasGrade) {
                        metricTypesSet.add("grade");
                        Double gradeD = sample.getValue(CruxDataType.GRADE);

                        // Grade is written as a ratio

                        //grade
                        if (gradeD != null) {
                            // The stored grade is divided by 90: 4.5 becomes 0.05. A missing grade
                            // writes 0.0.
                            double gradeVal = gradeD/90.0;

                            try {
                                array.put( gradeVal);//grade ratio
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        else {
                            try {
                                array.put( 0.0);//grade ratio
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }


                    // Writes the rounded increase in accumulated calories since the last written
                    // row, or 0 when the value is null or has not grown; the total only moves
                    // forward.
                    if (hasCalories) {
                        metricTypesSet.add("Calories");
                        Double accumCals = sample.getValue(CruxDataType.CALORIES);
                        // Accum cals must be increasing; write the delta
                        if (accumCals != null && accumCals > helper.lastAccumCalories) {
                            double calorieDelta = (accumCals - helper.lastAccumCalories);
                            helper.lastAccumCalories = accumCals;
                            array.put((int)Math.round(calorieDelta)); //cals
                        }
                        else
                            array.put(Math.round(0)); //cals
                    }

                    // Same delta scheme as calories: fuel totals of 12.4 then 15.0 write 3 (2.6
                    // rounded).
                    if (hasNikeFuel) {
                        metricTypesSet.add("fuel");
                        Double accumFuel = sample.getValue(CruxDataType.NIKE_FUEL);
                        // Accum fuel must be increasing; write the delta
                        if (accumFuel != null && accumFuel > helper.lastAccumFuel) {
                            double fuelDelta = (accumFuel - helper.lastAccumFuel);
                            helper.lastAccumFuel = accumFuel;
                            array.put((int)Math.round(fuelDelta));
                        }
                        else
                            array.put(Math.round(0));
                    }

                    return true;
                }
            });

            // "metricTypes" goes in "metrics", not in "metrics.data"
            final JSONArray metricTypesAnnoying = new JSONArray();
            // The names were collected in column order while rows were built, so the list is
            // filled in only after the loop and then placed under metrics.
            for(String s : metricTypesSet) {
                metricTypesAnnoying.put(s);
            }
            metrics.put(NIKE_FIELD_METRICS_METRIC_TYPES, metricTypesAnnoying);

            // The activity is written wrapped in an array
            final JSONArray exportArray = new JSONArray();
            exportArray.put(jsonObject);
            // The whole array is serialized without line breaks and written as a single line.
            final String content = exportArray.toString();
            List<String> lines = new ArrayList<>();
            lines.add(content);
            FileHelper.writeLines(file, lines);


            return true;
        } catch (JSONException e) {
            L.e("exportSync JSONException",e.getMessage());
            e.printStackTrace();
            return false;
        }
    }



    /**
     * Returns the first non-null value of the type in sample order, or null when the workout does
     * not contain the type at all.
     */
    @Nullable
    private static Double getFirstSample(@NonNull StdWorkout stdWorkout, @NonNull final CruxDataType cruxDataType) {
        if (stdWorkout.contains(cruxDataType)) {
            final AtomicReference<Double> firstValueRef = new AtomicReference<>(null);

            // The looper returns false as soon as a value is found, to end the scan at the first
            // match.
            stdWorkout.loop(new StdSample.Looper() {
                @Override
                public boolean onStdSample(int idx, @NonNull StdSample sample) {
                    final Double firstValue = sample.getValue(cruxDataType);

                    if (firstValue != null) {
                        firstValueRef.set(firstValue);
                        return false;
                    }

                    return true;
                }
            });

            final Double firstValue = firstValueRef.get();

            if (firstValue != null) {
                return firstValue;
            } else {
                // contains reported the type, yet no sample gave a value; this is treated as an
                // inconsistent workout rather than a null result.
                throw new AssertionError("StdWorkout contains " + cruxDataType + " but sample with " + cruxDataType + "not found");
            }

        } else {
            return null;
        }
    }
}
