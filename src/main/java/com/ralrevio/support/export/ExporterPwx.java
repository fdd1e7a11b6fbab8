/*
 * Writes a StdWorkout as a PWX XML document to a file, either on the calling thread or on an
 * AsyncTask worker. exportSync opens the file and writes the root and workout header. It then
 * writes one summarydata block for the whole workout, one segment block per lap holding that lap's
 * summary, and one sample element per active sample through exportPwxLaps. exportSummaryData and
 * exportPwxLaps share only the serializer, so the element nesting depends on them being called in
 * this order between the workout start and end tags. The tag and fmt helpers turn numbers into
 * element text, and per-sample progress flows back through the listener.
 */
package com.ralrevio.support.export;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Xml;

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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.xmlpull.v1.XmlSerializer;

/**
 * Class used to export StdWorkout to PWX file.
 */
public class ExporterPwx {

    private static final Logger L = new Logger("ExporterPwx");

    public static void exportAsync(final StdWorkout workout, final File outFile, final Exporter.ExportListener listener) {
        // AsyncTask delivers onProgressUpdate and onPostExecute on the main thread, so the
        // caller's listener is never called from the worker. Completion is reported from
        // onPostExecute, not from the inner listener, and only when the export succeeded.
        new AsyncTask<Void, Integer, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {

                // The inner listener forwards progress through publishProgress so that it reaches
                // the main thread; its onExportComplete is left empty because exportSync never
                // calls it.
                return exportSync(workout, outFile, new Exporter.ExportListener() {

                    @Override
                    public void onExportProgress(int percent, int index, int total) {
                        publishProgress(percent, index, total);
                    }

                    @Override
                    public void onExportComplete() {
                    }

                });
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // Values arrive in the order they were published: percent, sample index, sample
                // total.
                listener.onExportProgress(values[0], values[1], values[2]);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // A false result, meaning exportSync hit and logged an I/O error, produces no
                // callback, so the caller sees progress stop without completion.
                if (result) {
                    listener.onExportComplete();
                }
            }

        }.execute();
    }

    /**
     * I/O failures are logged and make it return false. The listener's onExportComplete is never
     * called from here. FileWriter replaces any existing file.
     */
    public static boolean exportSync(StdWorkout workout, File outFile, Exporter.ExportListener listener) {

        String sportType = CruxWorkoutType.getPwxActivityType(workout.getCruxWorkoutType());
        L.i("exportPwx", workout, outFile);

        // Declared outside the try so the finally block can close it; it stays null when
        // FileWriter cannot open the file, and the null check below relies on that.
        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new FileWriter(outFile.getAbsoluteFile()));
            XmlSerializer serializer = Xml.newSerializer();
            // The inner catch handles serializer write failures and the outer one handles opening
            // the file; both return false, and the finally block still closes the writer.
            try {
                serializer.setOutput(out);
                // startDocument writes the XML declaration with UTF-8 and must come before any
                // tag.
                serializer.startDocument("UTF-8", false);

                // Attributes must be added right after startTag and before any child content, so
                // all root attributes are set here in a row; the namespace declarations are
                // written as plain attributes with an empty namespace.
                serializer.startTag("", "pwx");
                serializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
                serializer.attribute("", "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
                serializer.attribute("", "xsi:schemaLocation", "http://www.peaksware.com/PWX/1/0 http://www.peaksware.com/PWX/1/0/pwx.xsd");
                serializer.attribute("", "version", "1.0");
                serializer.attribute("", "creator", "exampleco");
                serializer.attribute("", "xmlns", "http://www.peaksware.com/PWX/1/0");

                serializer.startTag("", "workout");

                tag(serializer, "sportType", sportType);
                tag(serializer, "cmt", "Example Co Workout");

                // The same ordering rule applies here: the id attribute must come before the make
                // and model children.
                serializer.startTag("", "device");
                serializer.attribute("", "id", "1234");
                tag(serializer, "make", "Example Co App");
                tag(serializer, "model", "Android");
                serializer.endTag("", "device");

                // The pattern has no zone or offset field, so only the start time's own clock
                // reading is written.
                final String startTime = workout.getStartTime().format("yyyy-MM-dd'T'HH:mm:ss");
                L.i("exportPwx time", startTime);
                tag(serializer, "time", startTime);

                // The whole-workout summary comes before the lap segments and the samples, and the
                // output keeps this nesting and order.
                exportSummaryData(workout.getStdPeriodWorkout(), serializer);

                final int lapCount = workout.getLapCount();
                // Each lap becomes a segment holding only its own summarydata; a workout with zero
                // laps writes no segment.
                for (int i = 0; i < lapCount; i++) {
                    final StdPeriod stdPeriod = workout.getStdPeriodLap(i);
                    serializer.startTag("", "segment");
                    exportSummaryData(stdPeriod, serializer);
                    serializer.endTag("", "segment");
                }

                exportPwxLaps(workout, serializer, listener);

                serializer.endTag("", "workout");
                serializer.endTag("", "pwx");

                // endDocument closes any tags still open, and flush pushes the serializer output
                // into the BufferedWriter; the close in the finally block then writes that output
                // to the file.
                serializer.endDocument();
                serializer.flush();

            } catch (IOException e) {
                L.e("exportSync IOException", e);
                e.printStackTrace();
                return false;
            }
        } catch (IOException e) {
            L.e("exportSync IOException", e);
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) try {
                out.close();
            } catch (IOException e) {
                L.e("exportSync IOException (close)", e);
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Writes one sample element per active sample and reports progress for every sample, active or
     * not. The anonymous Looper cannot assign captured locals, so the percent, the active-second
     * counter and any I/O error are kept in atomic holders.
     */
    private static void exportPwxLaps(StdWorkout workout, XmlSerializer xml, Exporter.ExportListener listener) throws IllegalArgumentException, IllegalStateException, IOException {
        final int sampleCount = workout.getSampleCount();
        final AtomicInteger percent = new AtomicInteger(0);
        final AtomicInteger activeSec = new AtomicInteger(0);
        final AtomicReference<IOException> ioException = new AtomicReference<IOException>(null);

        workout.loop(new StdSample.Looper() {
            @Override
            public boolean onStdSample(int index, @NonNull StdSample stdSample) {

                // Percent counts all samples, including the inactive ones skipped below; with 400
                // samples, index 4 gives 1 and index 399 gives 99.
                int iPercent = (int) (index * 100.0 / sampleCount);
                // getAndSet stores the new value and returns the old one, so progress fires only
                // when the whole percent changes: indexes 4 to 7 of 400 all give 1, and only index
                // 4 reports. Because the holder starts at 0, percent 0 is never reported.
                if (percent.getAndSet(iPercent) != iPercent) {
                    listener.onExportProgress(iPercent, index, sampleCount);
                }

                if (!stdSample.isActive()) {
                    // Skip inactive samples
                    return true;
                }

                try {
                    // timeoffset counts active samples only and starts at 1, so pauses leave no
                    // gap: active samples at indexes 0, 1 and 5 get offsets 1, 2 and 3.
                    xml.startTag("", "sample");
                    // <sample>
                    tag(xml, "timeoffset", activeSec.incrementAndGet());

                    // The stored heart rate is scaled by 60 and truncated, and a missing value is
                    // read as 0; only results from 1 to 255 are written, so 2.5 gives 150 and a
                    // missing value writes no hr element.
                    int hr = (int) (stdSample.getValue(CruxDataType.HEARTRATE, 0) * 60);
                    if (hr <= 255 && hr > 0) {
                        tag(xml, "hr", hr);
                    }

                    // Speed, power, cadence and distance are each written only when the sample
                    // holds that value.
                    Double spd = stdSample.getValue(CruxDataType.SPEED);
                    if (spd != null) {
                        tag(xml, "spd", spd.doubleValue());
                    }

                    Double power = stdSample.getValue(CruxDataType.POWER_BIKE);
                    if (power != null) {
                        // intValue truncates, so a power of 250.7 is written as 250.
                        tag(xml, "pwr", power.intValue());
                    }

                    Double cad = stdSample.getValue(CruxDataType.CADENCE);
                    if (cad != null) {
                        // Cadence is scaled by 60 and then capped, so 4.5 becomes 270 and is
                        // written as 255.0 through the double overload.
                        double dCad = cad.doubleValue() * 60;
                        dCad = Math.min(dCad, 255); // Cap at 255
                        tag(xml, "cad", dCad);
                    }

                    Double distance = stdSample.getValue(CruxDataType.DISTANCE);
                    if (distance != null) {
                        tag(xml, "dist", distance.doubleValue());
                    }

                    Double lat = stdSample.getValue(CruxDataType.LAT_GPS);
                    Double lon = stdSample.getValue(CruxDataType.LON_GPS);
                    // Position, and with it alt, is written only when both coordinates exist.
                    // Barometric elevation is used before GPS elevation, alt falls back to 0 when
                    // neither is present, and intValue truncates the value.
                    if ((lat != null) && (lon != null)) {
                        tag(xml, "lat", lat.doubleValue());
                        tag(xml, "lon", lon.doubleValue());
                        Double alt1 = stdSample.getValue(CruxDataType.ELEVATION_BAROM);
                        Double alt2 = stdSample.getValue(CruxDataType.ELEVATION_GPS);
                        if (alt1 != null) {
                            tag(xml, "alt", alt1.intValue());
                        } else if (alt2 != null) {
                            tag(xml, "alt", alt2.intValue());
                        } else {
                            tag(xml, "alt", 0);
                        }
                    }

                    // The three values are converted to metres and seconds before writing: an
                    // oscillation of 8.5 cm gives 0.085, and a contact time of 250 ms gives 0.25.
                    Double gct = stdSample.getValue(CruxDataType.MA_GCT_MS);
                    Double maSmoothness = stdSample.getValue(CruxDataType.MA_SMOOTHNESS);
                    Double ocs = stdSample.getValue(CruxDataType.MA_VERT_OCS_CM);
                    if (ocs != null) {
                        tag(xml, "vertical_oscillation", ocs.doubleValue() / 100); // cm -> m
                    }
                    if (gct != null) {
                        tag(xml, "stance_time", gct.doubleValue() / 1000); // ms -> s
                    }
                    if (maSmoothness != null) {
                        tag(xml, "smoothness", maSmoothness.doubleValue());
                    }
                    xml.endTag("", "sample"); // </sample>

                } catch (IOException e) {
                    L.e("onStdSample IOException", e);
                    e.printStackTrace();
                    // The error is stored rather than thrown, and the callback returns false
                    // instead of the true returned for every other sample.
                    ioException.set(e);
                    return false;
                }
                return true;
            }
        });

        // The stored error is rethrown after the loop returns, which brings it to exportSync's
        // inner catch and makes the export return false.
        IOException exception = ioException.get();
        if (exception != null) throw exception;
    }

    /**
     * Writes one summarydata element for a period. beginning is always 0 and durationstopped is
     * "0". Each metric block is written only when its average is above 0, with max, min and avg as
     * attributes and missing values defaulting to 0.
     */
    private static void exportSummaryData(StdPeriod stdPeriod, XmlSerializer xml) throws IllegalArgumentException, IllegalStateException, IOException {

        xml.startTag("", "summarydata"); // <summarydata>

        // A long literal matches neither the int overload nor the String overload, so it widens to
        // the double overload and is written as "0.0".
        tag(xml, "beginning", 0L);
        // Active duration is written in seconds with a fraction, so 90500 ms gives "90.5".
        tag(xml, "duration", stdPeriod.getActiveDurationMs() / 1000.0);
        tag(xml, "durationstopped", "0");

        {
            // The average heart rate is scaled by 60 and truncated before the test, while max and
            // min are scaled without truncation; an average of 2.5 becomes the attribute "150.0"
            // because fmt takes a double.
            int iAvg = (int) (stdPeriod.getValue(CruxDataType.HEARTRATE, CruxAvgType.AVG, 0) * 60);
            if (iAvg > 0) {
                xml.startTag("", "hr");
                xml.attribute("", "max", fmt(stdPeriod.getValue(CruxDataType.HEARTRATE, CruxAvgType.MAX, 0) * 60));
                xml.attribute("", "min", fmt(stdPeriod.getValue(CruxDataType.HEARTRATE, CruxAvgType.MIN, 0) * 60));
                xml.attribute("", "avg", fmt(iAvg));
                xml.endTag("", "hr");
            }
        }

        {
            double dAvg = stdPeriod.getValue(CruxDataType.SPEED, CruxAvgType.AVG, 0);
            if (dAvg > 0) {
                xml.startTag("", "spd");
                xml.attribute("", "max", fmt(stdPeriod.getValue(CruxDataType.SPEED, CruxAvgType.MAX, 0)));
                xml.attribute("", "min", fmt(stdPeriod.getValue(CruxDataType.SPEED, CruxAvgType.MIN, 0)));
                xml.attribute("", "avg", fmt(dAvg));
                xml.endTag("", "spd");
            }
        }

        {
            double dAvg = stdPeriod.getValue(CruxDataType.POWER_BIKE, CruxAvgType.AVG, 0);
            if (dAvg > 0) {
                xml.startTag("", "pwr");
                xml.attribute("", "max", fmt(stdPeriod.getValue(CruxDataType.POWER_BIKE, CruxAvgType.MAX, 0)));
                xml.attribute("", "min", fmt(stdPeriod.getValue(CruxDataType.POWER_BIKE, CruxAvgType.MIN, 0)));
                xml.attribute("", "avg", fmt(dAvg));
                xml.endTag("", "pwr");
            }
        }

        {
            // Unlike the per-sample cadence, summary cadence is scaled by 60 without the 255 cap.
            double dAvg = stdPeriod.getValue(CruxDataType.CADENCE, CruxAvgType.AVG, 0) * 60;
            if (dAvg > 0) {
                xml.startTag("", "cad");
                xml.attribute("", "max", fmt(stdPeriod.getValue(CruxDataType.CADENCE, CruxAvgType.MAX, 0) * 60));
                xml.attribute("", "min", fmt(stdPeriod.getValue(CruxDataType.CADENCE, CruxAvgType.MIN, 0) * 60));
                xml.attribute("", "avg", fmt(dAvg));
                xml.endTag("", "cad");
            }
        }

        {
            // Distance uses the accumulated value and is written as element text rather than as
            // attributes.
            double dAccum = stdPeriod.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0);
            if (dAccum > 0) {
                xml.startTag("", "dist");
                xml.text(fmt(dAccum));
                xml.endTag("", "dist");
            }
        }

        {
            // Converted from cm to m like the sample values, so an average of 8.5 writes "0.085".
            double dAvg = stdPeriod.getValue(CruxDataType.MA_VERT_OCS_CM, CruxAvgType.AVG, 0);
            if (dAvg > 0) {
                xml.startTag("", "vertical_oscillation");
                xml.attribute("", "max", fmt(stdPeriod.getValue(CruxDataType.MA_VERT_OCS_CM, CruxAvgType.MAX, 0) / 100));
                xml.attribute("", "min", fmt(stdPeriod.getValue(CruxDataType.MA_VERT_OCS_CM, CruxAvgType.MIN, 0) / 100));
                xml.attribute("", "avg", fmt(dAvg / 100));
                xml.endTag("", "vertical_oscillation");
            }
        }

        {
            // Converted from ms to s, so an average of 250 writes "0.25".
            double dAvg = stdPeriod.getValue(CruxDataType.MA_GCT_MS, CruxAvgType.AVG, 0);
            if (dAvg > 0) {
                xml.startTag("", "stance_time");
                xml.attribute("", "max", fmt(stdPeriod.getValue(CruxDataType.MA_GCT_MS, CruxAvgType.MAX, 0) / 1000));
                xml.attribute("", "min", fmt(stdPeriod.getValue(CruxDataType.MA_GCT_MS, CruxAvgType.MIN, 0) / 1000));
                xml.attribute("", "avg", fmt(dAvg / 1000));
                xml.endTag("", "stance_time");
            }
        }

        {
            double dAvg = stdPeriod.getValue(CruxDataType.MA_SMOOTHNESS, CruxAvgType.AVG, 0);
            if (dAvg > 0) {
                xml.startTag("", "smoothness");
                xml.attribute("", "max", fmt(stdPeriod.getValue(CruxDataType.MA_SMOOTHNESS, CruxAvgType.MAX, 0)));
                xml.attribute("", "min", fmt(stdPeriod.getValue(CruxDataType.MA_SMOOTHNESS, CruxAvgType.MIN, 0)));
                xml.attribute("", "avg", fmt(dAvg));
                xml.endTag("", "smoothness");
            }
        }

        xml.endTag("", "summarydata"); // </summarydata>
    }

    private static void tag(XmlSerializer xml, String name, double val) throws IllegalArgumentException, IllegalStateException, IOException {
        tag(xml, name, fmt(val));
    }

    /**
     * Double.toString gives "3.0" for 3 and scientific notation such as "1.0E-4" for very small or
     * very large values; every double-valued element and attribute passes through here.
     */
    private static String fmt(double val) {
        return Double.toString(val);
    }

    /**
     * String concatenation prints integers without a decimal point, so 150 gives "150".
     */
    private static void tag(XmlSerializer xml, String name, int val) throws IllegalArgumentException, IllegalStateException, IOException {
        tag(xml, name, "" + val);
    }

    /**
     * Every tag overload ends here, writing a simple element with text content that the serializer
     * escapes.
     */
    private static void tag(XmlSerializer xml, String name, String text) throws IllegalArgumentException, IllegalStateException, IOException {
        xml.startTag("", name);
        xml.text(text);
        xml.endTag("", name);
    }

}
