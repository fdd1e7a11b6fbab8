package com.ralrevio.bolt.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralrevio.support.segments.StdSegmentDao;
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

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Strava segments are for premium athletes only, a purchase check that stays in force: signed in as the stand-in's
 * athlete, who is not premium, the segment sync stores none of the starred segments. Only after the test's own
 * call makes the athlete premium does the next sync store them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StravaSegmentsTest {

    @Test
    public void segmentsOnlyForAPremiumAthlete() throws Exception {
        LaunchApp.start();
        Context app = RuntimeEnvironment.getApplication();
        AtomicInteger syncs = new AtomicInteger();
        new StdSegmentSyncManager.Listener() {
            @Override
            protected void onProviderSyncComplete(StdSegmentProviderType type) {
                if (type == StdSegmentProviderType.STRAVA) {
                    syncs.incrementAndGet();
                }
            }
        }.start(app);

        String name = "Coll de Rates " + Long.toString(System.nanoTime(), 36);
        StandIns.call("https://www.strava.com/_standin/segments", "{\"name\":\"" + name + "\",\"points\":"
                + "[[38.7212,-0.0961,210],[38.7240,-0.1010,260],[38.7265,-0.1062,318]],\"efforts\":["
                + "{\"type\":\"kom\",\"athlete_name\":\"K. Climber\",\"time\":[0,61,130]},"
                + "{\"type\":\"pr\",\"athlete_name\":\"Ada Rider\",\"time\":[0,80,171]}]}");

        SharePhone.signInDevice(app, ShareSiteType.STRAVA, SharePhone.STRAVA);
        assertTrue("synced", StandIns.await(() -> syncs.get() == 1, 60));
        assertTrue("no segments for an athlete who is not premium", named(name).isEmpty());

        JSONObject athlete = StandIns.call("https://www.strava.com/_standin/athlete", "{\"premium\":true}");
        assertTrue(athlete.getBoolean("premium"));
        SharePhone.signInDevice(app, ShareSiteType.STRAVA, SharePhone.STRAVA);
        assertTrue("synced again", StandIns.await(() -> syncs.get() == 2, 60));
        List<StdSegmentDao> stored = named(name);
        assertEquals(1, stored.size());
        assertEquals(38.7212, stored.get(0).getStartLat(), 1e-6);
        assertEquals(1056.8, stored.get(0).getDistanceM(), 1);
    }

    /** Leaves the stand-in's athlete as it was found: not premium. */
    @After
    public void notPremiumAgain() throws Exception {
        StandIns.call("https://www.strava.com/_standin/athlete", "{\"premium\":false}");
    }

    private static List<StdSegmentDao> named(String name) {
        List<StdSegmentDao> segments = StdSegmentDao.queryAll();
        segments.removeIf(segment -> !name.equals(segment.getName()));
        return segments;
    }
}
