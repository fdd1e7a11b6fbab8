/*
 * Starts a workout through the session manager and checks that the start/resume notification
 * appears in the dialog or the banner slot. It ends by stopping the workout.
 */
package com.ralrevio.bolt.service.notif;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.ralrevio.support.stdworkout.StdSessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * A workout start reaches BNotifManager through the session's broadcast and shows the start
 * notification. One test, because StdApp starts once per process.
 */
@RunWith(RobolectricTestRunner.class)
public class BNotifManagerTest {

    @Test
    public void aWorkoutStartShowsTheStartNotification() {
        // The workout's FIT file goes to external storage, as on the device.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A null result means no workout started, and the check below would have nothing to test.
        assertNotNull(StdSessionManager.get().startWorkout());
        // The session's broadcast reaches BNotifManager only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        BNotifManager notifManager = BNotifManager.get();
        List<BNotif> shown = new ArrayList<>();
        // Either slot can be empty, and the start notification may be in either one.
        if (notifManager.getDlgNotif() != null) {
            shown.add(notifManager.getDlgNotif());
        }
        if (notifManager.getBannerNotif() != null) {
            shown.add(notifManager.getBannerNotif());
        }
        boolean startShown = false;
        for (BNotif notif : shown) {
            startShown |= notif instanceof BNotif_WorkoutStartResume;
        }
        assertTrue("shown: " + shown, startShown);

        // Ends the session, so no running workout is left in the app, which starts only once per
        // process.
        StdSessionManager.get().stopWorkout();
    }
}
