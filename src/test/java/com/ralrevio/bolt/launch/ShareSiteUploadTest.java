package com.ralrevio.bolt.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.ralrevio.support.database.StdFileManager;
import com.ralrevio.support.share.ShareSiteDataStore;
import com.ralrevio.support.share.ShareSiteType;
import com.ralrevio.support.share.ShareSiteUploadManager;
import com.ralrevio.support.share.ShareSiteUploadResult;
import com.ralrevio.support.stdworkout.StdFitFile;
import com.ralrevio.support.stdworkout.StdPeriodDao;
import com.ralrevio.support.stdworkout.StdWorkoutId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Uploads after a ride: with share sites signed in (the tokens the phone got from each site, handed in), a ride
 * ends (the app's own workout generator, started as adb starts it) and the app uploads its FIT file to each site.
 * Each stand-in keeps the very file the ride left; the workout's row marks each site uploaded with the site's id.
 * Tokens are refreshed before uploading; a site whose sign-in the site no longer knows fails with AUTH_ERROR.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareSiteUploadTest {

    @Test
    public void aRideIsUploadedToEachSignedInSite() throws Exception {
        LaunchApp.start();
        Context app = RuntimeEnvironment.getApplication();
        ShareSiteDataStore store = new ShareSiteDataStore(app);
        Map<ShareSiteType, String> handedIn = new HashMap<>();
        handedIn.put(ShareSiteType.STRAVA, SharePhone.signInDevice(app, ShareSiteType.STRAVA, "https://www.strava.com/oauth/"));
        handedIn.put(ShareSiteType.KOMOOT, SharePhone.signInDevice(app, ShareSiteType.KOMOOT, "https://auth.komoot.de/oauth/"));
        SharePhone.hand(app, ShareSiteType.SPORTTRACKS, "never-given", "never-given");

        Intent ride = new Intent("com.ralrevio.bolt.service.StdWorkoutGenerator.WO");
        ride.putExtra("durationSec", 600);
        ride.putExtra("deltaSec", 2);
        app.sendBroadcast(ride);

        ShareSiteUploadManager uploads = ShareSiteUploadManager.get();
        StdPeriodDao[] workout = new StdPeriodDao[1];
        assertTrue("ride saved", StandIns.await(() -> (workout[0] = lastWorkout()) != null, 120));
        StdWorkoutId id = workout[0].getStdWorkoutId();
        File fit = StdFitFile.queryFirst(StdFileManager.get().getFitFolder(), id).getFile();
        assertTrue("FIT file written", StandIns.await(() -> isWholeFit(fit), 60));
        // The generator ends its workout without the session manager's STOP; the host asks for the upload.
        app.sendBroadcast(new Intent("com.ralrevio.support.share.ShareSiteUploadService.UPLOAD_LAST"));
        assertTrue("uploads finished", StandIns.await(() -> uploads.getResult(id, ShareSiteType.STRAVA) != null
                && uploads.getResult(id, ShareSiteType.KOMOOT) != null
                && uploads.getResult(id, ShareSiteType.SPORTTRACKS) != null, 120));

        String sha256 = sha256(fit);
        assertTrue(fit.delete());
        JSONObject stravaUpload = last(StandIns.call("https://www.strava.com/_standin/uploads", null).getJSONArray("uploads"));
        assertEquals(sha256, stravaUpload.getString("sha256"));
        JSONObject komootTour = last(StandIns.call("https://external-api.komoot.de/_standin/tours", null).getJSONArray("tours"));
        assertEquals(sha256, komootTour.getString("sha256"));

        StdPeriodDao row = StdPeriodDao.queryWorkout(id);
        assertTrue(uploads.getResult(id, ShareSiteType.STRAVA).success());
        assertEquals(stravaUpload.getString("activity_id"), row.getShareSiteWorkoutId(ShareSiteType.STRAVA));
        assertEquals(komootTour.getString("id"), row.getShareSiteWorkoutId(ShareSiteType.KOMOOT));
        for (ShareSiteType site : handedIn.keySet()) {
            assertTrue(row.isShareSiteUploaded(site));
            assertNotEquals("refreshed", handedIn.get(site), store.getAccessToken(site));
        }
        ShareSiteUploadResult refused = uploads.getResult(id, ShareSiteType.SPORTTRACKS);
        assertFalse(refused.success());
        assertFalse(row.isShareSiteUploaded(ShareSiteType.SPORTTRACKS));
    }

    private static StdPeriodDao lastWorkout() {
        List<StdPeriodDao> workouts = StdPeriodDao.queryWorkouts();
        return workouts.isEmpty() ? null : workouts.get(workouts.size() - 1);
    }

    /** The generator has finished the file: its header's data size, the header and the CRC make its length. */
    private static boolean isWholeFit(File fit) {
        try {
            byte[] data = Files.readAllBytes(fit.toPath());
            long dataSize = ByteBuffer.wrap(data, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
            return data.length == data[0] + dataSize + 2;
        } catch (Exception e) {
            return false;
        }
    }

    private static JSONObject last(JSONArray array) throws Exception {
        return array.getJSONObject(array.length() - 1);
    }

    private static String sha256(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
