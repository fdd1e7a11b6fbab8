/*
 * Writes a StdWorkout as an XML run file. exportSync opens the file, writes the fixed header
 * blocks and the start time, and has exportLapsRunXml write the lap snapshots and the sampled
 * heart-rate, distance and speed series; it then writes the run summary and closes the document.
 * exportAsync runs the same export on an AsyncTask and passes progress and completion to the main
 * thread. Summary and lap values come from StdPeriod accumulators and averages, with heart rate
 * multiplied by 60 and distance divided by 1000. Any IOException during writing ends the export
 * with a false result.
 */
package com.ralrevio.support.export;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Xml;

import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.support.stdworkout.StdPeriod;
import com.ralrevio.support.stdworkout.StdSample;
import com.ralrevio.support.stdworkout.StdWorkout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.xmlpull.v1.XmlSerializer;

/**
 * Holds only static methods, and each export call creates its own stream and serializer.
 */
public class ExporterRunXml {

    private static final Logger L = new Logger("ExporterRunXml");

    /**
     * Runs exportSync on an AsyncTask thread. Progress is relayed through publishProgress so the
     * caller's listener runs on the main thread. Completion is reported from onPostExecute only if
     * exportSync wrote the whole file.
     */
    public static void exportAsync(@NonNull final StdWorkout stdWorkout, @NonNull final File xmlFile,
                                   @NonNull final Exporter.ExportListener listener) {

        // Params are unused, Integer carries the three progress values, and Boolean carries
        // exportSync's result to onPostExecute.
        new AsyncTask<Void, Integer, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                // The inner listener only forwards progress. Its onExportComplete is empty because
                // completion is signalled from onPostExecute once the background result is known.
                return exportSync(stdWorkout, xmlFile, new Exporter.ExportListener() {
                    @Override
                    public void onExportProgress(int progressPercent, int sampleIndex, int samples) {
                        // publishProgress hands the three ints to onProgressUpdate on the main
                        // thread, in the order percent, sample index, sample count.
                        publishProgress(progressPercent, sampleIndex, samples);
                    }

                    @Override
                    public void onExportComplete() {
                    }
                });
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // Unpacks the values in the same order publishProgress packed them.
                listener.onExportProgress(values[0], values[1], values[2]);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // A false result, meaning an IOException during export, produces no callback at
                // all.
                if (result) {
                    listener.onExportComplete();
                }
            }

        }.execute();
    }

    /**
     * Writes the whole document in one pass on the calling thread. It returns true once
     * endDocument has run and the stream is closed, and false on any IOException, including the
     * file failing to open. The listener is handed to exportLapsRunXml for its progress calls.
     */
    public static boolean exportSync(@NonNull StdWorkout stdWorkout, @NonNull File xmlFile,
                                  Exporter.ExportListener listener) {
        // Supplies the total duration for the runSummary block; the summary values further down
        // read the same workout-wide period again.
        final StdPeriod workoutPeriod = stdWorkout.getStdPeriodWorkout();
        L.i("export", stdWorkout, xmlFile);

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(xmlFile);
            XmlSerializer xmlSerializer = Xml.newSerializer();
            final String ENCODING = "UTF-8";
            // Turns on the XmlPull indent feature so nested tags are written on separate, indented
            // lines.
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            xmlSerializer.setOutput(fileOutputStream, ENCODING);

            // Declares the document standalone, with the same UTF-8 encoding that was passed to
            // setOutput, so the declaration matches the bytes written.
            xmlSerializer.startDocument(ENCODING, Boolean.valueOf(true));

            // sportsData is the root element; every later tag is nested in it until the matching
            // endTag just before endDocument.
            xmlSerializer.startTag("", "sportsData");

            xmlSerializer.startTag("", "template");
            xmlSerializer.startTag("", "templateName");
            xmlSerializer.text("Basic");
            xmlSerializer.endTag("", "templateName");
            xmlSerializer.endTag("", "template");

            xmlSerializer.startTag("", "goal");
            // goal is written with its three attributes present but empty, so the element exists
            // without any target values.
            xmlSerializer.attribute("", "type", "");
            xmlSerializer.attribute("", "unit", "");
            xmlSerializer.attribute("", "value", "");

            xmlSerializer.endTag("", "goal");

            // The userInfo fields hold fixed text or empty strings; nothing from the workout is
            // written into them.
            xmlSerializer.startTag("", "userInfo");
            xmlSerializer.startTag("", "empedID");
            xmlSerializer.text("XXXXXXXXXXX");
            xmlSerializer.endTag("", "empedID");

            xmlSerializer.startTag("", "weight");
            xmlSerializer.text("");
            xmlSerializer.endTag("", "weight");

            xmlSerializer.startTag("", "device");
            xmlSerializer.text("iPod");
            xmlSerializer.endTag("", "device");

            xmlSerializer.startTag("", "calibration");
            xmlSerializer.text("");
            xmlSerializer.endTag("", "calibration");
            xmlSerializer.endTag("", "userInfo");


            xmlSerializer.startTag("", "startTime");
            // The workout start in milliseconds, formatted as a date-time whose GMT offset
            // contains a colon.
            xmlSerializer.text(getXsdDateTimeAppendGMTOffset(stdWorkout.getStartTime().asMs()));
            xmlSerializer.endTag("", "startTime");
            // Lap snapshots and sample series have to be written here, between startTime and
            // runSummary, because the serializer emits elements strictly in call order.
            exportLapsRunXml(stdWorkout, xmlSerializer, listener);

            xmlSerializer.startTag("", "runSummary");


            xmlSerializer.startTag("", "time");

            // runSummary's time repeats the workout start time, not an end time.
            xmlSerializer.text(getXsdDateTimeAppendGMTOffset(stdWorkout.getStartTime().asMs()));
            xmlSerializer.endTag("", "time");

            xmlSerializer.startTag("", "duration");
            // Duration is written as a raw millisecond count, not as a formatted time.
            xmlSerializer.text(String.valueOf(workoutPeriod.getTotalDurationMs()));
            xmlSerializer.endTag("", "duration");

            final StdPeriod stdPeriodSummary = stdWorkout.getStdPeriodWorkout();
            // Accumulated distance in metres, written in kilometres below; for example, 5230
            // becomes 5.23.
            double distanceM = stdPeriodSummary.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0);
            // When there is no positive distance, the distance element is left out of runSummary
            // entirely.
            if (distanceM > 0) {
                xmlSerializer.startTag("", "distance");

                xmlSerializer.attribute("", "unit", "km");
                xmlSerializer.text(String.valueOf(distanceM / 1000.0));
                xmlSerializer.endTag("", "distance");
            }

            xmlSerializer.startTag("", "calories");
            // Accumulated calories are truncated to a whole number; for example, 412.9 becomes
            // 412.
            long calories = (long) (stdPeriodSummary.getValue(CruxDataType.CALORIES, CruxAvgType.ACCUM, 0));
            xmlSerializer.text(String.valueOf(calories));
            xmlSerializer.endTag("", "calories");

            xmlSerializer.startTag("", "battery");
            xmlSerializer.text("");
            xmlSerializer.endTag("", "battery");

            // Average heart rate times 60 gives beats per minute; for example, 2.5 becomes 150.
            // The heartRate block is written only when this exceeds 30, so an absent or very low
            // average leaves it out.
            double avgHeartrate = (stdPeriodSummary.getValue(CruxDataType.HEARTRATE, CruxAvgType.AVG, 0)) * 60;
            if (avgHeartrate > 30) {
                xmlSerializer.startTag("", "heartRate");

                xmlSerializer.startTag("", "average");
                // Average, minimum and maximum are each truncated to an int after the same scaling
                // by 60.
                xmlSerializer.text(String.valueOf((int) avgHeartrate));
                xmlSerializer.endTag("", "average");

                xmlSerializer.startTag("", "minimum");
                double minHeartrate = (stdPeriodSummary.getValue(CruxDataType.HEARTRATE, CruxAvgType.MIN, 0)) * 60;
                xmlSerializer.text(String.valueOf((int) minHeartrate));
                xmlSerializer.endTag("", "minimum");

                xmlSerializer.startTag("", "maximum");
                double maxHeartrate = (stdPeriodSummary.getValue(CruxDataType.HEARTRATE, CruxAvgType.MAX, 0)) * 60;
                xmlSerializer.text(String.valueOf((int) maxHeartrate));
                xmlSerializer.endTag("", "maximum");
                xmlSerializer.endTag("", "heartRate");
            }
            xmlSerializer.endTag("", "runSummary");
            xmlSerializer.endTag("", "sportsData");


            // endDocument closes any tags still open and flushes the serializer, which has to
            // happen before the stream is closed.
            xmlSerializer.endDocument();
            fileOutputStream.close();

        } catch (IOException ioException) {
            // The stack trace is printed and false is returned; the partly written file stays on
            // disk.
            ioException.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Writes the snapShotList elements and the extendedDataList into the open sportsData element.
     * The first two lists are written empty, with only their type attribute. The userClick list
     * gets one snapshot per lap, followed by a stop snapshot for the whole workout. IOExceptions
     * raised inside the sample callbacks are stored and rethrown here after each loop.
     */
    private static void exportLapsRunXml(@NonNull final StdWorkout stdWorkout,
                                         @NonNull final XmlSerializer xmlSerializer,
                                         final Exporter.ExportListener listener) throws IOException {

        xmlSerializer.startTag("", "snapShotList");
        xmlSerializer.attribute("", "snapShotType", "kmSplit");
        xmlSerializer.endTag("", "snapShotList");

        xmlSerializer.startTag("", "snapShotList");
        xmlSerializer.attribute("", "snapShotType", "mileSpilt");
        xmlSerializer.endTag("", "snapShotList");

        xmlSerializer.startTag("", "snapShotList");
        xmlSerializer.attribute("", "snapShotType", "userClick");

        // Laps are read by index from 0 to getLapCount minus 1; with zero laps, only the stop
        // snapshot ends up in the list.
        final int nLaps = stdWorkout.getLapCount();
        for (int i = 0; i < nLaps; i++) {
            final StdPeriod lapPeriod = stdWorkout.getStdPeriodLap(i);
            xmlSerializer.startTag("", "snapshot");
            xmlSerializer.attribute("", "event", "onDemandVP");

            xmlSerializer.startTag("", "distance");
            // Lap distance is converted from metres to kilometres and is written even when it is
            // 0.
            xmlSerializer.text(String.valueOf((lapPeriod.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0)) / 1000.0));
            xmlSerializer.endTag("", "distance");

            long durationMs = lapPeriod.getTotalDurationMs();
            xmlSerializer.startTag("", "duration");
            xmlSerializer.text(String.valueOf(durationMs));
            xmlSerializer.endTag("", "duration");

            xmlSerializer.startTag("", "pace");
            double distanceKm = (lapPeriod.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0)) / 1000.0;
            // Pace is milliseconds per kilometre: 300000 ms over 1.2 km gives 250000. A lap with
            // no positive distance writes 0 instead of dividing by zero.
            double durationToMs = distanceKm > 0 ? (durationMs / distanceKm) : 0;
            xmlSerializer.text(String.valueOf((int) durationToMs));
            xmlSerializer.endTag("", "pace");
            int lapHeartRate = (int) (lapPeriod.getValue(CruxDataType.HEARTRATE, CruxAvgType.AVG, 0) * 60);
            // bpm is written only for laps whose truncated average, scaled by 60, is positive; for
            // example, 2.5 gives 150.
            if (lapHeartRate > 0) {
                xmlSerializer.startTag("", "bpm");
                xmlSerializer.text(String.valueOf(lapHeartRate));
                xmlSerializer.endTag("", "bpm");
            }
            xmlSerializer.endTag("", "snapshot");
        }

        // The stop snapshot describes the whole workout, using the workout period rather than any
        // lap.
        xmlSerializer.startTag("", "snapShot");
        xmlSerializer.attribute("", "event", "stop");

        final StdPeriod stdPeriodSummary = stdWorkout.getStdPeriodWorkout();

        xmlSerializer.startTag("", "distance");
        double summaryDistanceKm = (stdPeriodSummary.getValue(CruxDataType.DISTANCE,
                CruxAvgType.ACCUM, 0)) / 1000.0;
        // A non-positive distance is written as the literal 0 rather than as a formatted double
        // such as 0.0.
        if (summaryDistanceKm > 0) {
            xmlSerializer.text(String.valueOf(summaryDistanceKm));
        } else
            xmlSerializer.text("0");

        xmlSerializer.endTag("", "distance");

        xmlSerializer.startTag("", "duration");
        xmlSerializer.text(String.valueOf(stdPeriodSummary.getTotalDurationMs()));
        xmlSerializer.endTag("", "duration");

        xmlSerializer.startTag("", "pace");
        // Pace in the stop snapshot is always the literal 0.
        xmlSerializer.text("0");
        xmlSerializer.endTag("", "pace");

        double bpm = stdPeriodSummary.getValue(CruxDataType.HEARTRATE, CruxAvgType.AVG, 0) * 60;


        // When the workout has a positive average heart rate, a bpm element is added, with the
        // fixed content 0.
        if (bpm > 0) {
            xmlSerializer.startTag("", "bpm");
            xmlSerializer.text("0");
            xmlSerializer.endTag("", "bpm");
        }

        xmlSerializer.endTag("", "snapShot");

        xmlSerializer.endTag("", "snapShotList");

        // extendedDataList holds comma-separated series, one extendedData element per data type,
        // each labelled with a 10-second time interval.
        xmlSerializer.startTag("", "extendedDataList");

        // sampleCount drives both the progress percent and the detection of the last sample in
        // every loop below.
        final int sampleCount = stdWorkout.getSampleCount();
        // The anonymous Looper callbacks cannot throw the checked IOException, so a failure is
        // stored here and the callback returns false; the code after each loop rethrows it. All
        // three loops share this one reference.
        final AtomicReference<IOException> ioExceptionRef = new AtomicReference<>(null);

        // The heart-rate series is written only when the workout contains HEARTRATE data.
        if (stdWorkout.contains(CruxDataType.HEARTRATE)) {
            xmlSerializer.startTag("", "extendedData");
            xmlSerializer.attribute("", "dataType", "heartRate");
            xmlSerializer.attribute("", "intervalType", "time");
            xmlSerializer.attribute("", "intervalUnit", "s");
            xmlSerializer.attribute("", "intervalValue", "10");
            // Holds the last percent reported, so the listener is called only when the computed
            // value changes.
            final AtomicInteger percent = new AtomicInteger(0);
            stdWorkout.loop(new StdSample.Looper() {
                @Override
                public boolean onStdSample(int sampleIndex, @NonNull StdSample stdSample) {
                    final int p = (int) (0 + sampleIndex * 100d / sampleCount * 0d);

                    if (percent.getAndSet(p) != p) {
                        listener.onExportProgress(p, sampleIndex, sampleCount);
                    }

                    try {
                        // Per-sample heart rate times 60, truncated; for example, 2.4 becomes 144.
                        int bpm = (int) (stdSample.getValue(CruxDataType.HEARTRATE, 0) * 60);
                        final String strBPM = String.valueOf(bpm);
                        boolean isLastSample = sampleIndex == sampleCount - 1;
                        // Only every tenth sample is written, plus the last one. With sampleCount
                        // 25, indices 0, 10 and 20 are written followed by a comma and a space,
                        // index 24 is written bare, and all other indices write nothing. A last
                        // index that is a multiple of 10 is written without a separator.
                        if ((sampleIndex % 10 != 0) || isLastSample) {
                            if (isLastSample)
                                xmlSerializer.text(strBPM);
                        } else
                            xmlSerializer.text(strBPM + ", ");
                    } catch (IOException e) {
                        L.e("exportLapsRunXml IOException", e);
                        e.printStackTrace();
                        // Stores the exception so it can be rethrown once loop returns.
                        ioExceptionRef.set(e);
                        return false;
                    }

                    return true;
                }
            });

            // Rethrowing before endTag leaves the element open; the catch in exportSync turns the
            // exception into a false result.
            final IOException ioException = ioExceptionRef.get();
            if (ioException != null) {
                throw ioException;
            }

            xmlSerializer.endTag("", "extendedData");
        }

        // The distance and speed series both depend on LAT_GPS data being present, not on DISTANCE
        // or SPEED themselves.
        if (stdWorkout.contains(CruxDataType.LAT_GPS)) {
            xmlSerializer.startTag("", "extendedData");
            xmlSerializer.attribute("", "dataType", "distance");
            xmlSerializer.attribute("", "intervalType", "time");
            xmlSerializer.attribute("", "intervalUnit", "s");
            xmlSerializer.attribute("", "intervalValue", "10");

            final AtomicInteger percent = new AtomicInteger(0);
            stdWorkout.loop(new StdSample.Looper() {
                @Override
                public boolean onStdSample(int sampleIndex, @NonNull StdSample stdSample) {
                    final int p = (int) (0 + sampleIndex * 100d / sampleCount * 0d);

                    if (percent.getAndSet(p) != p) {
                        listener.onExportProgress(p, sampleIndex, sampleCount);
                    }

                    try {
                        double d = stdSample.getValue(CruxDataType.DISTANCE, 0);
                        // Per-sample distance in metres, written in kilometres like the lap
                        // values; for example, 1500 becomes 1.5.
                        final String strD = String.valueOf(d / 1000.0);
                        boolean isLastSample = sampleIndex == sampleCount - 1;
                        // Uses the same every-tenth-plus-last thinning as the heart-rate series,
                        // so all three series pick the same sample indices.
                        if ((sampleIndex % 10 != 0) || isLastSample) {
                            if (isLastSample)
                                xmlSerializer.text(strD);
                        } else
                            xmlSerializer.text(strD + ", ");
                    } catch (IOException e) {
                        L.e("onStdSample");
                        e.printStackTrace();
                        ioExceptionRef.set(e);
                        return false;
                    }

                    return true;
                }
            });
            final IOException ioException = ioExceptionRef.get();
            if (ioException != null) {
                throw ioException;
            }
            xmlSerializer.endTag("", "extendedData");

            xmlSerializer.startTag("", "extendedData");
            xmlSerializer.attribute("", "dataType", "speed");
            xmlSerializer.attribute("", "intervalType", "time");
            xmlSerializer.attribute("", "intervalUnit", "s");
            xmlSerializer.attribute("", "intervalValue", "10");
            // This loop reuses the percent counter left by the distance loop, so its first
            // progress call comes only once the percent differs from the value that loop ended on.
            stdWorkout.loop(new StdSample.Looper() {
                @Override
                public boolean onStdSample(int sampleIndex, @NonNull StdSample stdSample) {
                    final int p = (int) (0 + sampleIndex * 100d / sampleCount * 0d);

                    if (percent.getAndSet(p) != p) {
                        listener.onExportProgress(p, sampleIndex, sampleCount);
                    }
                    try {
                        // Speed is converted from metres per second to km/h by Speed.mps_to_kph
                        // and narrowed to float before it is printed.
                        float speed = (float) (Speed.mps_to_kph(stdSample.getValue(CruxDataType.SPEED, 0)));
                        final String strSpeed = String.valueOf(speed);
                        boolean isLastSample = sampleIndex == sampleCount - 1;
                        if ((sampleIndex % 10 != 0) || isLastSample) {
                            if (isLastSample)
                                xmlSerializer.text(strSpeed);
                        } else
                            xmlSerializer.text(strSpeed + ", ");
                    } catch (IOException e) {
                        L.e("onStdSample IOException", e);
                        e.printStackTrace();
                        ioExceptionRef.set(e);
                        return false;
                    }

                    return true;
                }
            });

            final IOException ioException2 = ioExceptionRef.get();
            if (ioException2 != null) {
                throw ioException2;
            }

            xmlSerializer.endTag("", "extendedData");
        }
        xmlSerializer.endTag("", "extendedDataList");

    }

    // get iso 8601 timezone+0000 => timezone+00:00
    private static String getXsdDateTimeAppendGMTOffset(long timeMs) {
        // yyyy-MM-dd'T'HH:mm:ssZ
        SimpleDateFormat formatyyyyMMdd = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Z prints the offset as +hhmm, for example +0100; inserting a colon two characters from
        // the end turns it into +01:00. Both formatters use the default time zone.
        SimpleDateFormat formatHHmmZ = new SimpleDateFormat("HH:mm:ssZ", Locale.US);
        // Date and time are formatted separately from the same millisecond value and joined with
        // T.
        String formatted = formatyyyyMMdd.format(timeMs) + "T" + formatHHmmZ.format(timeMs);
        return new StringBuilder(formatted).insert(formatted.length() - 2, ":").toString();
    }

}
