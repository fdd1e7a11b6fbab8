/*
 * Seeds the StravaActivity Prefs cache with an activity whose id, 3456789012, is past
 * Integer.MAX_VALUE, together with its fetch time. The activity is read back asynchronously from a
 * workout's stored upload id and synchronously by id. The asynchronous fetch delivers through the
 * main looper, so the test polls and idles it; the synchronous read must leave the stored fetch
 * time unchanged.
 */
package com.ralrevio.support.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ralrevio.common.android.Prefs;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.support.stdworkout.StdPeriodDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A Strava activity kept in the local cache: a workout's activity id past the int range still finds it, and a
 * read from the cache leaves the time it was fetched, so the entry goes stale.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StravaActivityTest {

    /**
     * Greater than 2147483647, so narrowing it to int would change the id.
     */
    private static final long ID = 3456789012L;

    private static Prefs cache(long updatedAtMs) {
        Prefs prefs = new Prefs(RuntimeEnvironment.getApplication(), "StravaActivity");
        // The cache entry is minimal JSON holding only the id; the fetch time sits under the same
        // key plus "-updatedAt".
        prefs.putString(StravaActivity.getKey(ID), "{\"id\":" + ID + "}");
        prefs.putLong(StravaActivity.getKey(ID) + "-updatedAt", updatedAtMs);
        return prefs;
    }

    @Test
    public void aWorkoutsLongActivityIdIsFetched() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        cache(TimeInstant.nowMs());
        // The workout keeps the id as a string, so it must be parsed as a long to find the entry.
        StdPeriodDao workout = new StdPeriodDao().setShareSiteUploaded(ShareSiteType.STRAVA, Long.toString(ID));
        StravaActivity[] fetched = new StravaActivity[1];
        // A 60000 ms limit; the entry was written just now, so it is well inside it.
        StravaActivity.fetchAsync(context, workout, "token", 60000, act -> fetched[0] = act);
        // Polls up to 100 times, 50 ms apart (about 5 s), idling the main looper each time so a
        // posted callback can run.
        for (int i = 0; i < 100 && fetched[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(fetched[0]);
    }

    @Test
    public void aCacheReadKeepsTheFetchTime() {
        // 50 s old, inside the 60000 ms limit.
        long updatedAtMs = TimeInstant.nowMs() - 50000;
        Prefs prefs = cache(updatedAtMs);
        assertNotNull(StravaActivity.fetchSync(RuntimeEnvironment.getApplication(), ID, "token", 60000));
        // The fetch time must still be the seeded value, not the time of this read.
        assertEquals(updatedAtMs, prefs.getLong(StravaActivity.getKey(ID) + "-updatedAt", 0L));
    }
}
