/*
 * Feeds CruxStravaLiveSegment small JSON files written to a temporary folder and records what its
 * listeners receive. loop takes the file and three listeners: one per effort, one per effort point
 * time and one per route point with its elevation. Each listener appends to a list that the
 * assertions then inspect. loopEfforts is checked on its own, on a file that isn't JSON.
 */
package com.ralrevio.crux.logic2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.share.CruxStravaLiveSegment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules the live segment decoder keeps: an altitude stream that doesn't match the points is
 * dropped, an effort without a time stream gives its total but no point times, its time falls
 * back to the end of its time stream, and a file that isn't JSON decodes nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CruxStravaLiveSegmentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The anonymous subclass gives each decoder its own Logger through L().
     */
    private static CruxStravaLiveSegment decoder() {
        return new CruxStravaLiveSegment() {
            @Override
            protected Logger L() {
                return new Logger("CruxStravaLiveSegmentTest");
            }
        };
    }

    @Test
    public void mismatchedOrMissingStreamsAreLeftOut() throws Exception {
        File file = tmp.newFile("1.json");
        // There are two latlng points but a single altitude value, and the streams object is keyed
        // by name. The first effort has elapsed_time 90 and no streams. The second has a time
        // stream [0, 70] and no elapsed_time.
        Files.write(file.toPath(), ("{\"streams\":{\"latlng\":{\"data\":[[1,2],[1.1,2]]},\"altitude\":{\"data\":[5]}},"
                + "\"efforts\":[{\"type\":\"last\",\"elapsed_time\":90},"
                + "{\"type\":\"recent_best\",\"streams\":[{\"type\":\"time\",\"data\":[0,70]}]}]}").getBytes(StandardCharsets.UTF_8));
        final List<String> seen = new ArrayList<>();
        final List<Double> elevations = new ArrayList<>();
        // All three listeners are called during this one call, so the lists are complete when it
        // returns.
        decoder().loop(file,
                (name, type, timeS) -> seen.add("effort " + type + " " + timeS),
                (index, type, timeS) -> seen.add("point " + index + " " + type + " " + timeS),
                (index, lat, lon, elev) -> elevations.add(elev));
        // There is one elevation call per latlng point, two in all; only the second is checked to
        // be null.
        assertEquals(2, elevations.size());
        assertNull(elevations.get(1));
        // The effort listener gets the type as a number. The 90 comes from elapsed_time; the 70 is
        // the last entry of the time stream, used where elapsed_time is absent.
        assertTrue(seen.contains("effort 12 90"));
        assertTrue(seen.contains("effort 13 70"));
        // Only the effort with a time stream gives point times, one per entry, so there are two,
        // and index 1 carries its 70.
        assertEquals(2, seen.stream().filter(s -> s.startsWith("point")).count());
        assertTrue(seen.contains("point 1 13 70"));

        File notJson = tmp.newFile("2.json");
        Files.write(notJson.toPath(), "<html>".getBytes(StandardCharsets.UTF_8));
        // loopEfforts returns false for text that doesn't parse and never calls the listener. seen
        // still holds entries from the first file, so only "never" is looked for.
        assertFalse(decoder().loopEfforts(notJson, (name, type, timeS) -> seen.add("never")));
        assertFalse(seen.contains("never"));
    }
}
