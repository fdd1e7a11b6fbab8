/*
 * Fills the persisted upload queue through Prefs with two keys made of workout prefix, number and
 * site code, then removes workout 1 through ShareSiteUploadManager. Only the workout 12 entry may
 * remain: a plain prefix match on "ELEMNT-1" would also take "ELEMNT-12-".
 */
package com.ralrevio.support.share;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.ralrevio.common.android.Prefs;
import com.ralrevio.support.stdworkout.StdWorkoutId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

/**
 * The upload queue kept across restarts: removing one workout's uploads leaves those of the others.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ShareSiteUploadManagerTest {

    @Test
    public void removingWorkout1KeepsTheUploadsOfWorkout12() {
        Context context = RuntimeEnvironment.getApplication();
        ShareSiteUploadManager manager = new ShareSiteUploadManager(context);
        // Same Prefs name as the manager's queue, so the entries written here are the ones it must
        // filter.
        Prefs queue = new Prefs(context, "ShareSiteUploadService-UploadQueue2");
        int strava = ShareSiteType.STRAVA.getCode();
        // Values are empty JSON objects; only the keys matter here.
        queue.putString("ELEMNT-1-" + strava, "{}");
        queue.putString("ELEMNT-12-" + strava, "{}");

        manager.removeWorkoutFromUploadQueue(new StdWorkoutId("ELEMNT", 1));

        assertEquals(Collections.singleton("ELEMNT-12-" + strava), queue.keySet());
    }
}
