/*
 * Checks that a ride stopped from the buttons uploads itself only to sites whose auto-upload is
 * on. Both sites are signed in, and Strava's mask is cleared before the ride. The button presses
 * go start, pause, stop and confirm. Then the test looks up the workout the app stored and waits
 * for a SportTracks result. It confirms the site holds a file with the right id and the same size
 * as the local FIT file, and that Strava has no result at all.
 */
package com.ralrevio.bolt.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.database.StdDeviceIdManager;
import com.ralrevio.support.database.StdFileManager;
import com.ralrevio.support.share.ShareSiteType;
import com.ralrevio.support.share.ShareSiteUploadManager;
import com.ralrevio.support.stdworkout.StdFitFile;
import com.ralrevio.support.stdworkout.StdPeriodDao;
import com.ralrevio.support.stdworkout.StdSessionManager;
import com.ralrevio.support.stdworkout.StdWorkoutId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The after-ride upload as the rider makes it: with SportTracks signed in (auto-upload on) and Strava signed in with
 * its auto-upload turned off, a ride stopped with STOP and its confirm goes to SportTracks by itself (the session
 * manager's STOP reaches the upload manager), and not to Strava.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoUploadTest {

    @Test
    public void aStoppedRideIsUploadedToTheSitesWithAutoUploadOn() throws Exception {
        // Set before LaunchApp.start, so the app starts with first run already complete.
        BACfgManager.get().setFirstRunState(BoltCfg.BFirstRunState.COMPLETE);
        LaunchApp.start();
        SharePhone.signInDevice(ShareSiteType.SPORTTRACKS, SharePhone.SPORTTRACKS);
        SharePhone.signInDevice(ShareSiteType.STRAVA, SharePhone.STRAVA);
        // Clears Strava's bit in the user auto-upload mask after sign-in, leaving SportTracks as
        // the only auto-upload site.
        StdCfgManager.get().setUserAutoUploadMask(ShareSiteType.STRAVA, false);
        // Gives the sign-ins and the config change six passes to settle before riding.
        LaunchApp.pass(6);
        LaunchApp.ride(10, 5);
        LaunchApp.press("center_button.down"); // START
        LaunchApp.ride(30, 5);
        LaunchApp.press("center_button.down"); // PAUSE
        LaunchApp.press("left_button.down"); // STOP
        LaunchApp.press("right_button.down"); // YES
        // A live session here means the confirm press did not end the ride, and no upload would
        // have been triggered.
        assertFalse(StdSessionManager.get().isLive());

        // Takes the first workout the query returns for this device's token; this test records a
        // single ride.
        StdWorkoutId id = StdPeriodDao.queryWorkouts(StdDeviceIdManager.get().getAppToken(), false).get(0)
                .getStdWorkoutId();
        ShareSiteUploadManager uploads = ShareSiteUploadManager.get();
        // A null result means the upload has not finished; the wait allows 120 before failing.
        assertTrue("uploaded", StandIns.await(() -> uploads.getResult(id, ShareSiteType.SPORTTRACKS) != null, 120));
        assertTrue(uploads.getResult(id, ShareSiteType.SPORTTRACKS).success());
        // the site keeps this ride's FIT file under the id the workout's row holds (other tests upload there too)
        String siteId = StdPeriodDao.queryWorkout(id).getShareSiteWorkoutId(ShareSiteType.SPORTTRACKS);
        // The site's activity list holds uploads from every test, so a match needs both the id
        // stored on this workout's row and the byte size of its FIT file.
        JSONArray kept = StandIns.call("https://api.sporttracks.mobi/_standin/activities", null)
                .getJSONArray("activities");
        long size = StdFitFile.queryFirst(StdFileManager.get().getFitFolder(), id).getFile().length();
        boolean found = false;
        for (int i = 0; i < kept.length(); i++) {
            JSONObject file = kept.getJSONObject(i);
            // The OR keeps found true once any activity matches, wherever it is in the list.
            found |= file.getString("id").equals(siteId) && file.getLong("size") == size;
        }
        assertTrue(siteId, found);
        // A null result, rather than a failed one, shows Strava was never attempted.
        assertEquals(null, uploads.getResult(id, ShareSiteType.STRAVA));
    }
}
