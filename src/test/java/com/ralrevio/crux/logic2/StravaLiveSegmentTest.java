/*
 * Writes a live segment JSON file into the folder StravaLiveSegment reads from and checks it from
 * two sides. StdSegmentStrava, built for the STRAVA id "42", loads crumbs and a progress tracker
 * from it, while StravaLiveSegment.load("42") decodes the KOM effort. The file name "42.json" is
 * what ties the written file to both ids, so the write must come before either load.
 */
package com.ralrevio.crux.logic2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ralrevio.support.segments.StdSegmentDao;
import com.ralrevio.support.segments.StdSegmentEffortType;
import com.ralrevio.support.segments.StdSegmentId;
import com.ralrevio.support.segments.StdSegmentProviderType;
import com.ralrevio.support.segments.StdSegmentStrava;
import com.ralrevio.support.share.StravaLiveSegment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumMap;
import java.util.Map;

/**
 * A cached live segment file as the app joins it (StdApp started by the application): the
 * segment's crumbs come from its points, its KOM from its efforts, and the progress tracker
 * holds the efforts whose types it follows. One test, because StdApp starts once per process.
 */
@RunWith(RobolectricTestRunner.class)
public class StravaLiveSegmentTest {

    /**
     * Three points 0.001 degrees of latitude apart, about 111 m each, with altitudes 10, 12 and
     * 15. The efforts are kom and pr, each with a time stream, and one of an unknown type with
     * only elapsed_time.
     */
    private static final String LIVE = "{\"streams\":["
            + "{\"type\":\"latlng\",\"data\":[[51.5,-0.1],[51.501,-0.1],[51.502,-0.1]]},"
            + "{\"type\":\"altitude\",\"data\":[10,12,15]}],"
            + "\"efforts\":["
            + "{\"type\":\"kom\",\"athlete_name\":\"A. Rider\",\"elapsed_time\":40,\"streams\":[{\"type\":\"time\",\"data\":[0,20,40]}]},"
            + "{\"type\":\"pr\",\"athlete_name\":\"Me\",\"elapsed_time\":60,\"streams\":[{\"type\":\"time\",\"data\":[0,30,60]}]},"
            + "{\"type\":\"unknown\",\"elapsed_time\":1}]}";

    @Test
    public void aLiveSegmentGivesCrumbsKomAndReferenceEfforts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The folder must exist before the write below; a null here would fail the test before any
        // file is written.
        File folder = StravaLiveSegment.getStravaLiveSegmentsFolder();
        assertNotNull(folder);
        Files.write(new File(folder, "42.json").toPath(), LIVE.getBytes(StandardCharsets.UTF_8));

        // The id's provider and name must match the file written above for the crumbs to come from
        // it.
        StdSegmentStrava segment = new StdSegmentStrava(new StdSegmentDao(new StdSegmentId(StdSegmentProviderType.STRAVA, "42")));
        assertTrue(segment.loadStdCrumbDefn(app));
        assertEquals(3, segment.getStdCrumbCount());
        // Crumb 2 takes the third altitude, 15, and a distance of two latitude steps, 2 × 111 m =
        // 222 m, within 2 m.
        assertEquals(15, segment.getStdCrumb(2).getElevationM(0), 0);
        assertEquals(222, segment.getStdCrumb(2).getDistanceM(0), 2);

        StravaLiveSegment live = StravaLiveSegment.load("42");
        assertNotNull(live);
        // The KOM getters are read after decodeEffortData. The KOM is the kom effort, with
        // athlete_name "A. Rider" and elapsed_time 40.
        live.decodeEffortData();
        assertEquals("A. Rider", live.getKomAthleteName());
        assertEquals(40, live.getKomTimeSec());

        Map<StdSegmentEffortType, Long> aheadBehind = new EnumMap<>(StdSegmentEffortType.class);
        // The tracker fills the map with one entry per effort type it follows. KOM and PR appear;
        // LAST, which the file has no effort of, does not.
        segment.loadStdSegmentProgressTracker(app).getAheadBehindTimeMs(10000, 100, aheadBehind);
        assertTrue(aheadBehind.containsKey(StdSegmentEffortType.KOM));
        assertTrue(aheadBehind.containsKey(StdSegmentEffortType.PR));
        assertFalse(aheadBehind.containsKey(StdSegmentEffortType.LAST));
    }
}
