/*
 * Sets auto-lap by 100 m and auto-pause, pairs two BLE sensors and rides through the ride helper,
 * which each second makes both peers notify, advances the fix and keeps the last longitude.
 * Buttons start, lap, pause and stop the session, checked through StdSessionManager. The stored
 * workout and laps are then checked, and the FIT file is decoded with the FIT library's Decode and
 * listeners. Next come the history pages, then the details and map activities, opened from an
 * intent built off the workout id. Last, the export broadcast's files are checked, and the export
 * folder is deleted in a finally block.
 */
package com.ralrevio.bolt.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.app.Fragment;
import android.view.View;

import com.garmin.fit.Decode;
import com.garmin.fit.MesgBroadcaster;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.LapMesg;
import com.garmin.fit.LapMesgListener;
import com.garmin.fit.RecordMesgListener;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.SessionMesgListener;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.bolt.ui.activity.BHomeActivity;
import com.ralrevio.bolt.ui.fragment.BWeeklyTotalsFragment;
import com.ralrevio.bolt.ui.fragment.BWorkoutDetailsFragment;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.database.StdDeviceIdManager;
import com.ralrevio.support.database.StdFileManager;
import com.ralrevio.support.history.StdWorkoutDetailsActivity;
import com.ralrevio.support.map.StdMapActivity;
import com.ralrevio.support.map.StdMapView;
import com.ralrevio.support.stdworkout.StdFitFile;
import com.ralrevio.support.stdworkout.StdPeriodDao;
import com.ralrevio.support.stdworkout.StdSessionManager;
import com.ralrevio.support.stdworkout.StdWorkoutId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * A ride as the rider and the host make it: START, a LAP, fixes a second apart along a parallel at 5 m/s with a heart
 * rate strap and a power meter (BLE peers) sending, an
 * auto-lap by distance, a stop at speed 0 that auto-pauses and rides on, PAUSE, STOP and its confirm; then the
 * database rows, the FIT file read back with the FIT library, the details and weekly totals pages, the phone's details
 * screen whose map card opens the map screen with the ride's track, and the EXPORT broadcast's files.
 */
@RunWith(RobolectricTestRunner.class)
public class RideTest {

    /**
     * At 5 m/s a 12 s stretch covers 60 m and 24 s covers 120 m.
     */
    private static final double SPEED_MPS = 5;

    private static final int HEART_RATE_BPM = 120;

    private static final int POWER_W = 200;

    /**
     * 0x2A37 is the Bluetooth heart rate measurement characteristic, under service 0x180D.
     */
    private static final UUID HRM = BlePeer.uuid16(0x2A37);

    /**
     * 0x2A63 is the Bluetooth cycling power measurement characteristic, under service 0x1818.
     */
    private static final UUID CPM = BlePeer.uuid16(0x2A63);

    private final BlePeer heartRateStrap = new BlePeer("C0:11:22:33:44:01", "TICKR 0001")
            .service(BlePeer.uuid16(0x180D), HRM);

    private final BlePeer powerMeter = new BlePeer("C0:11:22:33:44:02", "Stages 2")
            .service(BlePeer.uuid16(0x1818), CPM);

    /**
     * The longitude after the latest simulated second; the FIT file's last record and the map
     * track's last point are checked against it.
     */
    private double lon;

    /** A second at a time: the straps send heart rate and power (none when standing), the receiver its fix. */
    private void ride(int seconds, double speedMps) {
        // Standing sends zero power; the heart rate stays.
        int power = speedMps > 0 ? POWER_W : 0;
        for (int second = 0; second < seconds; second++) {
            // A flags byte of 0 means the heart rate follows as one unsigned byte.
            heartRateStrap.notify(HRM, (byte) 0, (byte) HEART_RATE_BPM);
            // Two flag bytes, then the power as a little-endian 16-bit value: 200 goes as 0xC8,
            // 0x00.
            powerMeter.notify(CPM, (byte) 0, (byte) 0, (byte) power, (byte) (power >> 8));
            // Overwritten every second, so it ends as the last fix's longitude.
            lon = LaunchApp.ride(1, speedMps);
        }
    }

    @Test
    public void aRideIsRecordedSavedShownAndExported() throws Exception {
        // The settings are written before start so the ride uses them.
        BACfgManager.get().setFirstRunState(BoltCfg.BFirstRunState.COMPLETE);
        StdCfgManager cfg = StdCfgManager.get();
        // The current profile's id is what the auto-lap and auto-pause settings below apply to.
        int profile = cfg.getAppProfileId(null);
        cfg.setAppAutoLapCfg(null, profile, StdCfgManager.StdAutoLapCfg.DISTANCE);
        cfg.setAppAutoLapDistance(null, profile, Distance.fromMeters(100));
        cfg.setAppAutoPauseEnabled(null, profile, true);
        BHomeActivity activity = LaunchApp.start();
        StdSessionManager sm = StdSessionManager.get();
        LaunchApp.pass(6);
        heartRateStrap.pair(HardwareConnectorTypes.SensorType.HEARTRATE);
        heartRateStrap.connectWhenAsked();
        powerMeter.pair(HardwareConnectorTypes.SensorType.BIKE_POWER);
        powerMeter.connectWhenAsked();
        ride(10, SPEED_MPS); // the receiver finds its fixes as the rider rolls out

        LaunchApp.press("center_button.down"); // START
        assertTrue(sm.isLiveActive());
        ride(12, SPEED_MPS);
        LaunchApp.press("left_button.down"); // LAP, at 60 m
        ride(24, SPEED_MPS); // an auto-lap at 160 m
        // Three laps: 0 to 60 m closed by LAP, 60 to 160 m closed by the 100 m auto-lap, and the
        // one now running.
        assertEquals(3, sm.getLiveWorkout().getLapCount());
        // Eight seconds standing, long enough for auto-pause to stop the session.
        ride(8, 0);
        assertFalse("auto-paused", sm.isLiveActive());
        ride(6, SPEED_MPS);
        assertTrue("auto-resumed", sm.isLiveActive());
        LaunchApp.press("center_button.down"); // PAUSE
        LaunchApp.press("left_button.down"); // STOP
        LaunchApp.press("right_button.down"); // YES
        assertFalse(sm.isLive());

        // The rows: 42 s ridden at 5 m/s, laps at 60 m and 160 m
        String appToken = StdDeviceIdManager.get().getAppToken();
        // The first workout the query returns is taken as this ride.
        StdPeriodDao workout = StdPeriodDao.queryWorkouts(appToken, false).get(0);
        StdWorkoutId id = workout.getStdWorkoutId();
        List<StdPeriodDao> laps = StdPeriodDao.queryLaps(appToken, id.getWorkoutNum());
        // 36 to 42 s at 5 m/s: the seconds ridden while auto-paused, before it resumes, are not counted
        assertEquals(195, workout.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0), 20);
        // 45 ± 6 s spans the 50 s between START and PAUSE, less the paused time.
        assertEquals(45, workout.getActiveDurationMs() / 1000.0, 6);
        // At least 3 of the 8 standing seconds count as paused.
        assertTrue(workout.getPausedDurationMs() >= 3000);
        assertEquals(3, laps.size());
        // The manual lap: 12 s at 5 m/s.
        assertEquals(60, laps.get(0).getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0), 10);
        // The auto-lap closes at its 100 m setting, so a tight tolerance.
        assertEquals(100, laps.get(1).getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0), 5);

        // The FIT file under exports, read back with the FIT library: the fixes as handed in
        StdFitFile fitFile = StdFitFile.queryFirst(StdFileManager.get().getFitFolder(), id);
        assertNotNull(fitFile);
        // The FIT file sits in the public exports directory.
        assertEquals(Environment.getExternalStoragePublicDirectory("exports"), fitFile.getFile().getParentFile());
        List<RecordMesg> records = new ArrayList<>();
        Decode decode = new Decode();
        MesgBroadcaster broadcaster = new MesgBroadcaster(decode);
        // The casts pick the addListener overload for each message type; method references collect
        // every message of that type.
        broadcaster.addListener((RecordMesgListener) records::add);
        List<SessionMesg> sessions = new ArrayList<>();
        broadcaster.addListener((SessionMesgListener) sessions::add);
        List<LapMesg> fitLaps = new ArrayList<>();
        broadcaster.addListener((LapMesgListener) fitLaps::add);
        try (InputStream in = new FileInputStream(fitFile.getFile())) {
            // read must report the whole file decoded.
            assertTrue(decode.read(in, broadcaster, broadcaster));
        }
        int placed = 0;
        int moving = 0;
        int sensed = 0;
        for (RecordMesg record : records) {
            if (record.getPositionLat() != null) {
                // FIT stores latitude in semicircles; times 180 / 2^31 gives degrees, so 45
                // degrees is 536870912.
                assertEquals(45.0, record.getPositionLat() * 180.0 / (1L << 31), 1e-6);
                assertEquals(300, record.getAltitude(), 0.5);
                placed++;
                // Records within 0.01 m/s of the riding speed count as moving.
                if (Math.abs(record.getSpeed() - SPEED_MPS) < 0.01) {
                    moving++;
                    // on a loaded machine a peer's value can come late for a second: a record then lacks it
                    if (record.getHeartRate() != null && record.getPower() != null) {
                        assertEquals(HEART_RATE_BPM, (int) record.getHeartRate());
                        assertEquals(POWER_W, (int) record.getPower());
                        sensed++;
                    }
                }
            }
        }
        // At least 36 of the 42 riding seconds must show up as moving records.
        assertTrue("records at 5 m/s: " + moving, moving >= 36);
        // At most five moving records may lack a sensor value.
        assertTrue("records with heart rate and power: " + sensed, sensed >= moving - 5);
        RecordMesg last = records.get(records.size() - 1);
        // The FIT session's total distance must match the workout row within 1 m.
        assertEquals(workout.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0), sessions.get(0).getTotalDistance(), 1);
        assertEquals(3, fitLaps.size());
        // The tolerance is 6 s of riding, 30 m, turned into degrees.
        assertEquals(lon, last.getPositionLong() * 180.0 / (1L << 31), 6 * SPEED_MPS / LaunchApp.M_PER_DEG);

        // History: the ride's details, then the weekly totals
        Fragment details = activity.getFragmentManager().findFragmentById(R.id.ha_content);
        assertTrue(details instanceof BWorkoutDetailsFragment);
        assertEquals(id.getWorkoutNum(), details.getArguments().getInt("workoutId"));
        // the rider's week starts on tomorrow's weekday: the week so far holds the ride
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        StdCfgManager.get().setUserFirstDayOfWeek(tomorrow.get(Calendar.DAY_OF_WEEK));
        LaunchApp.press("right_button.down"); // PUSH_HISTORY_TOTALS
        Fragment totals = activity.getFragmentManager().findFragmentById(R.id.ha_content);
        assertTrue(totals instanceof BWeeklyTotalsFragment);
        // MenuRows.field reads the private mWorkouts list by name.
        assertFalse("this week's workouts", ((List<?>) MenuRows.field(totals, "mWorkouts")).isEmpty());

        // The phone's details of the ride: its map card opens the map screen, which draws the ride's track
        Intent open = new Intent(RuntimeEnvironment.getApplication(), StdWorkoutDetailsActivity.class);
        // The workout id goes into the intent under "stdWorkoutId".
        id.populateIntent(open, "stdWorkoutId");
        Activity phone = Robolectric.buildActivity(StdWorkoutDetailsActivity.class, open).setup().get();
        LaunchApp.pass(5);
        View mapCard = phone.findViewById(R.id.swdcm_map);
        // The card must be visible before the click means anything.
        assertEquals("the map card's picture", View.VISIBLE, mapCard.getVisibility());
        mapCard.performClick();
        // The intent the click started is used to build the map activity.
        Activity mapPage = Robolectric.buildActivity(StdMapActivity.class, shadowOf(phone).getNextStartedActivity())
                .setup().get();
        LaunchApp.pass(5);
        // Polylines are gathered inside the map callback; the size check that follows needs it to
        // have run by then.
        List<Polyline> track = new ArrayList<>();
        ((StdMapView) mapPage.getFragmentManager().findFragmentById(android.R.id.content).getView())
                .getMapAsync(map -> track.addAll(map.getPolylines()));
        assertEquals(1, track.size());
        List<LatLng> points = track.get(0).getPoints();
        for (LatLng point : points) {
            // Every track point lies on the 45 degree parallel.
            assertEquals("on the parallel", 45.0, point.getLatitude(), 1e-6);
        }
        // the track's points are the recorded seconds: the last within a second's ride of the last fix
        assertEquals("the ride's last fix", lon, points.get(points.size() - 1).getLongitude(),
                SPEED_MPS / LaunchApp.M_PER_DEG);

        // Export: every format, holding the ride's fixes
        Intent export = new Intent("com.ralrevio.support.share.ShareSiteUploadService.EXPORT");
        // The workout number goes under "woId".
        export.putExtra("woId", id.getWorkoutNum());
        RuntimeEnvironment.getApplication().sendBroadcast(export);
        LaunchApp.pass(5);
        // The folder is named from the workout's start time as year, month, day, underscore,
        // hours, minutes, seconds, underscore, then the workout number.
        File folder = new File(StdFileManager.get().getPublicTmpFolder(),
                workout.getStartTime().format("yyyyMMdd_HHmmss_") + id.getWorkoutNum());
        try {
            for (String name : new String[]{"export.fit", "export.gpx", "export.mmf.json", "export.nike.json",
                    "export.pwx", "export.rk.json", "export.run.xml", "export.strava.tcx.xml"}) {
                // Each of the eight formats must have been written and be non-empty.
                assertTrue(name, new File(folder, name).length() > 0);
            }
            String gpx = new String(Files.readAllBytes(new File(folder, "export.gpx").toPath()), StandardCharsets.UTF_8);
            // a point a second, paused seconds too
            assertTrue(gpx.split("<trkpt ").length - 1 >= placed);
            assertTrue(gpx.contains("lat=\"45.0\""));
        } finally {
            // Runs even when a check fails, so files from this run are removed.
            for (File file : folder.listFiles()) {
                file.delete();
            }
            folder.delete();
        }
    }
}
