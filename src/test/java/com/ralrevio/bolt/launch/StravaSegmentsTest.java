package com.ralrevio.bolt.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralrevio.bolt.service.notif.BNotif;
import com.ralrevio.bolt.service.notif.BNotifManager;
import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.bolt.ui.activity.BHomeActivity;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.support.segments.StdSegmentDao;
import com.ralrevio.support.segments.StdSegmentId;
import com.ralrevio.support.segments.StdSegmentManager;
import com.ralrevio.support.segments.StdSegmentResult;
import com.ralrevio.support.segments.StdSegmentProviderType;
import com.ralrevio.support.segments.StdSegmentSyncManager;
import com.ralrevio.support.share.ShareSiteType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Strava segments are for premium athletes only, a purchase check that stays in force: signed in as the stand-in's
 * athlete, who is not premium, the segment sync stores none of the starred segments. Only after the test's own
 * call makes the athlete premium does the next sync store them; riding through one then raises its notice near the
 * start, shows the segment page with the effort against the PR, and keeps the result.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StravaSegmentsTest {

    @Test
    public void segmentsOnlyForAPremiumAthlete() throws Exception {
        // Marking the first run complete lets the app start on its home page instead of the setup
        // flow.
        BACfgManager.get().setFirstRunState(BoltCfg.BFirstRunState.COMPLETE);
        BHomeActivity activity = LaunchApp.start();
        Context app = RuntimeEnvironment.getApplication();
        // Counts only the sync completions for the STRAVA provider, so the awaits below can wait
        // for the first sync and then the second.
        AtomicInteger syncs = new AtomicInteger();
        new StdSegmentSyncManager.Listener() {
            @Override
            protected void onProviderSyncComplete(StdSegmentProviderType type) {
                if (type == StdSegmentProviderType.STRAVA) {
                    syncs.incrementAndGet();
                }
            }
        }.start(app);

        // The nanoTime suffix, written in base 36, makes the name unique, so segments stored by an
        // earlier run never match named(name).
        String name = "Coll de Rates " + Long.toString(System.nanoTime(), 36);
        // Three points along latitude 45, from longitude 7.004 to 7.008 at elevation 300, plus two
        // efforts whose cumulative split times end at 28 s and 40 s. The 40 s effort is the PR
        // that the page compares against.
        StandIns.call("https://www.strava.com/_standin/segments", "{\"name\":\"" + name + "\",\"points\":"
                + "[[45,7.004,300],[45,7.006,300],[45,7.008,300]],\"efforts\":["
                + "{\"type\":\"kom\",\"athlete_name\":\"K. Climber\",\"time\":[0,14,28]},"
                + "{\"type\":\"pr\",\"athlete_name\":\"Ada Rider\",\"time\":[0,20,40]}]}");

        // Each sign-in triggers a segment sync, which the listener counts.
        SharePhone.signInDevice(ShareSiteType.STRAVA, SharePhone.STRAVA);
        assertTrue("synced", StandIns.await(() -> syncs.get() == 1, 60));
        // The sync completed but stored no segment, because the athlete is not premium.
        assertTrue("no segments for an athlete who is not premium", named(name).isEmpty());

        JSONObject athlete = StandIns.call("https://www.strava.com/_standin/athlete", "{\"premium\":true}");
        assertTrue(athlete.getBoolean("premium"));
        // Signing in again starts a second sync, which now runs with the athlete premium.
        SharePhone.signInDevice(ShareSiteType.STRAVA, SharePhone.STRAVA);
        assertTrue("synced again", StandIns.await(() -> syncs.get() == 2, 60));
        List<StdSegmentDao> stored = named(name);
        assertEquals(1, stored.size());
        assertEquals(45, stored.get(0).getStartLat(), 1e-6);
        // The length is derived from the points: 0.004 degrees of longitude at latitude 45 is
        // 0.004 × 111,320 m × cos 45°, about 314.9 m. The check allows 1 m either way.
        assertEquals(314.9, stored.get(0).getDistanceM(), 1);

        // A ride east along the 45th parallel at 10 m/s through the segment, 315 m from 7.004 to 7.008: the notice
        // near its start, then the segment page with the effort against the PR, then the result, a new PR
        List<String> events = new ArrayList<>();
        // A start counts only for the stored segment's id, and a completion only for the unique
        // name, so other segments cannot add events.
        new StdSegmentManager.Listener() {
            @Override
            protected void onSegmentStarted(StdSegmentId id) {
                if (id.equals(stored.get(0).getStdSegmentId())) {
                    events.add("started");
                }
            }

            @Override
            protected void onSegmentCompleted(StdSegmentResult result) {
                if (name.equals(result.getSegmentName())) {
                    events.add("completed " + result.getEffortTime().asSeconds());
                }
            }
        }.start(app);
        LaunchApp.ride(5, 10);
        LaunchApp.press("center_button.down"); // closes the notice of Strava's sign-in
        LaunchApp.press("center_button.down"); // START
        boolean noticed = false;
        boolean live = false;
        // Rides at most 60 one-second steps and stops as soon as both the start and the completion
        // have been recorded.
        for (int second = 0; second < 60 && events.size() < 2; second++) {
            LaunchApp.ride(1, 10);
            List<String> texts = PageTexts.of(activity);
            BNotif banner = BNotifManager.get().getBannerNotif();
            // The banner counts only while no event has been recorded yet, which proves that it
            // appeared before the segment started.
            noticed |= events.isEmpty() && banner != null
                    && banner.getClass().getSimpleName().equals("BNotif_SegmentNearStart");
            // Between the start and the completion, the current page must be the segment page, and
            // at some point it must show the PR target of 40 s.
            if (events.size() == 1) {
                assertEquals("BSegmentFragment (SEGMENT)", LaunchApp.currentPage(activity));
                live |= texts.contains("Segment ahead") && texts.contains("Target PR") && texts.contains(":40");
            }
        }
        assertTrue("notice near the start", noticed);
        assertTrue("the effort against the PR", live);
        assertEquals("started", events.get(0));
        List<StdSegmentResult> results = StdSegmentManager.get().getSegmentResults();
        // Results from other segments are dropped so that exactly this segment's effort remains.
        results.removeIf(result -> !name.equals(result.getSegmentName()));
        assertEquals(1, results.size());
        // At 10 m/s, 315 m takes about 31.5 s, hence 32 ± 2. That is under the 40 s PR, so it is a
        // new PR.
        assertEquals(32, results.get(0).getEffortTime().asSeconds(), 2);
    }

    /** Leaves the stand-in's athlete as it was found: not premium. */
    @After
    public void notPremiumAgain() throws Exception {
        StandIns.call("https://www.strava.com/_standin/athlete", "{\"premium\":false}");
    }

    /**
     * Loads every stored segment and keeps only those with the given name; the returned list is
     * changed in place.
     */
    private static List<StdSegmentDao> named(String name) {
        List<StdSegmentDao> segments = StdSegmentDao.queryAll();
        segments.removeIf(segment -> !name.equals(segment.getName()));
        return segments;
    }
}
