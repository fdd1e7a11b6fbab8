/*
 * Tests that the exporters turn one generated workout into files with one point per sample in each
 * format's units, and that async exports report completion only when the file was written.
 * workout() builds a biking workout from raw intervals, fills every generated sample with
 * positions, elevation, distance and heart rate, then refreshes its periods. Each test exports
 * that workout to a temporary file and reads the text back. The async check runs AsyncTask work
 * inline on the test thread and drains the main looper, so listener callbacks arrive before it
 * returns.
 */
package com.ralrevio.support.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ralrevio.common.util.Array;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.support.R;
import com.ralrevio.support.stdworkout.IStdRawInterval;
import com.ralrevio.support.stdworkout.StdSampleGen;
import com.ralrevio.support.stdworkout.StdWorkoutGen;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * Export of a recorded workout to GPX, TCX and CSV: one point per sample, in the format's own
 * units.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ExporterTest {

    /**
     * A fresh folder for each test, deleted afterwards, so exported files never collide between
     * tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Fixed start in epoch milliseconds, so timestamps written in the UTC Z form give a known text
     * that the GPX test matches.
     */
    private static final long START_MS = 1500000000000L;

    /**
     * Raw interval of 2000 ms from startMs; active and lapIndex are returned exactly as given, so
     * a test can build a lap with no active time.
     */
    private static IStdRawInterval interval(final long startMs, final boolean active, final int lapIndex) {
        return new IStdRawInterval() {
            @Override public long getDurationMs() { return 2000; }
            @Override public boolean isActive() { return active; }
            @Override public int getLapIndex() { return lapIndex; }
            @Override public long getStartTimeMs() { return startMs; }
        };
    }

    /**
     * Three one-second samples (0, 1, 2 s) of an active ride heading north at 120 bpm.
     */
    private static StdWorkoutGen workout() {
        // One active interval on lap 0 at START_MS.
        Array<IStdRawInterval> intervals = new Array<>();
        intervals.add(interval(START_MS, true, 0));
        return workout(intervals);
    }

    /**
     * Fills every sample the generator made from the intervals. Latitude climbs 0.001 degree per
     * sample on both the GPS and plain channels, longitude stays at 7, elevation rises 1 m and
     * distance 111 m each sample, so sample 2 sits at 45.002 degrees, 102 m and 222 m.
     */
    private static StdWorkoutGen workout(Array<IStdRawInterval> intervals) {
        StdWorkoutGen workout = new StdWorkoutGen("dev", 7, CruxWorkoutType.BIKING, "Morning", 1, intervals);
        for (int i = 0; i < workout.getSampleCount(); i++) {
            StdSampleGen sample = workout.getSample(i);
            workout.put(sample, CruxDataType.LAT_GPS, 45.0 + i * 0.001);
            workout.put(sample, CruxDataType.LON_GPS, 7.0);
            workout.put(sample, CruxDataType.LAT, 45.0 + i * 0.001);
            workout.put(sample, CruxDataType.LON, 7.0);
            workout.put(sample, CruxDataType.ELEVATION_GPS, 100 + i);
            workout.put(sample, CruxDataType.DISTANCE, 111 * i);
            // Heart rate is kept in beats per second.
            workout.put(sample, CruxDataType.HEARTRATE, 2.0);
        }
        // Runs only after every sample holds its values, as the last step before the workout goes
        // to an exporter.
        workout.refreshStdPeriods();
        return workout;
    }

    /**
     * Counts occurrences of part in text. Each search restarts one character past the last hit, so
     * overlapping matches count too; an absent part gives 0.
     */
    private static int count(String text, String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) n++;
        return n;
    }

    /**
     * Reads the whole exported file as UTF-8 text.
     */
    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void gpxHasOneTrackPointPerSample() throws Exception {
        StdWorkoutGen workout = workout();
        assertEquals(3, workout.getSampleCount());
        File f = tmp.newFile("w.gpx");

        // exportSync reports success as its result, checked before the file is read.
        assertTrue(ExporterGpx.exportSync(workout, f, Exporter.DateFmt.UTC_AS_Z, null));

        String gpx = read(f);
        // One trkpt per sample. The lat text starting with 45.00 shows degrees written as plain
        // decimals, and the timestamp text is START_MS in the Z form.
        assertEquals(3, count(gpx, "<trkpt"));
        assertTrue(gpx.contains("lat=\"45.00"));
        assertTrue(gpx.contains("2017-07-14T02:40:00Z"));
    }

    @Test
    public void tcxHasTrackPointsWithDistanceAndHeartRateInBpm() throws Exception {
        File f = tmp.newFile("w.tcx");

        assertTrue(ExporterTcx.exportSync(workout(), f, Exporter.DateFmt.UTC_AS_Z, null, null));

        String tcx = read(f);
        // BIKING is written as the Biking sport attribute.
        assertTrue(tcx.contains("<Activity Sport=\"Biking\">"));
        assertEquals(3, count(tcx, "<Trackpoint>"));
        // Sample 2 carries 111 × 2 = 222 m, written in metres.
        assertTrue(tcx.contains("<DistanceMeters>222"));
        // The stored 2.0 beats per second comes out as 2.0 × 60 = 120 bpm.
        assertTrue(tcx.contains("<Value>120</Value>"));
    }

    @Test
    public void tcxWhoseFirstLapHasNoActiveSampleOpensEachLapBeforeClosingIt() throws Exception {
        File f = tmp.newFile("laps.tcx");
        // Lap 0 is inactive and lap 1 active, each 2000 ms long.
        Array<IStdRawInterval> intervals = new Array<>();
        intervals.add(interval(START_MS, false, 0));
        intervals.add(interval(START_MS + 2000, true, 1));

        assertTrue(ExporterTcx.exportSync(workout(intervals), f, Exporter.DateFmt.UTC_AS_Z, null, null));

        String tcx = read(f);
        // Even with an empty first lap, exactly one Lap tag is opened and exactly one closed.
        assertEquals(1, count(tcx, "<Lap "));
        assertEquals(1, count(tcx, "</Lap>"));
        // The single lap opens before the track closes, so no Lap element is left outside the
        // track.
        assertTrue(tcx.indexOf("<Lap ") < tcx.indexOf("</Track>"));
    }

    /**
     * Runs an async export to f, on the test thread, and tells whether the listener heard of its
     * completion.
     */
    private static boolean completes(BiConsumer<File, Exporter.ExportListener> export, File f) {
        // AsyncTask work runs straight on the calling thread, so the export itself is done by the
        // time export.accept returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A one-slot array lets the anonymous listener set the flag, since captured locals must be
        // effectively final.
        final boolean[] complete = {false};
        export.accept(f, new Exporter.ExportListener() {
            @Override public void onExportComplete() { complete[0] = true; }
            @Override public void onExportProgress(int percent, int sampleIndex, int sampleCount) { }
        });
        // Draining the main looper delivers any completion posted to it; without this the flag
        // would stay false even for a good export.
        shadowOf(Looper.getMainLooper()).idle();
        return complete[0];
    }

    @Test
    public void asyncExportsAreCompleteOnlyWhenTheFileCouldBeWritten() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Each entry starts one exporter's async export of a fresh workout to the given file with
        // the given listener.
        List<BiConsumer<File, Exporter.ExportListener>> exports = Arrays.asList(
                (f, l) -> ExporterTcx.exportAsync(workout(), f, Exporter.DateFmt.UTC_AS_Z, null, l),
                (f, l) -> ExporterRunXml.exportAsync(workout(), f, l),
                (f, l) -> ExporterGpx.exportAsync(workout(), f, Exporter.DateFmt.UTC_AS_Z, l),
                (f, l) -> ExporterPwx.exportAsync(workout(), f, l),
                (f, l) -> ExporterStdWorkoutCsv.exportAsync(context, workout(), f, l));

        // Every exporter must report completion for a new writable file, and must not for a path
        // it cannot open.
        for (BiConsumer<File, Exporter.ExportListener> export : exports) {
            assertTrue(completes(export, tmp.newFile()));
            // The folder does not exist, so the file cannot be opened.
            assertFalse(completes(export, new File(tmp.getRoot(), "none/w")));
        }
    }

    @Test
    public void niceCsvHasTitledColumnsAndOneRowPerSample() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File f = tmp.newFile("w.csv");

        ExporterStdWorkoutCsv.exportSync(context, workout(), f, true, null);

        List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
        // A title row plus one row for each of the three samples.
        assertEquals(4, lines.size());
        assertTrue(lines.get(0).contains(context.getString(R.string.csv_export_titles_heartrate_bpm)));
        // Row 3 is the last sample, at latitude 45.002.
        assertTrue(lines.get(3).contains("45.00"));
        // Row 1 is the first sample, whose 2.0 beats per second shows as 120 bpm.
        assertTrue(lines.get(1).contains("120"));
    }

    @Test
    public void csvTimeTextEndsInTheMilliseconds() throws Exception {
        File f = tmp.newFile("t.csv");

        ExporterStdWorkoutCsv.exportSync(RuntimeEnvironment.getApplication(), workout(), f, true, null);

        // The second sample is one whole second in, so its time text ends in 01:000.
        String row = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8).get(2);
        // The row text is the failure message, so a wrong time format shows up in the report.
        assertTrue(row, row.contains(":01:000"));
    }
}
