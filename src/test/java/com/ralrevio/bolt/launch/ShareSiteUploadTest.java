/*
 * One end-to-end test. It signs the device in to every share site: six by the phone's tokens, two
 * by handed credentials (one set never issued), and three on the device's own page. It then
 * broadcasts a generated ride, waits for its FIT file to be complete, and asks for the upload.
 * Finally it checks each site's kept upload against the file's SHA-256 and the workout row, the
 * converted uploads against the row's start, duration and distance, that tokens were refreshed,
 * and the refused site's AUTH_ERROR.
 */
package com.ralrevio.bolt.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.support.database.StdFileManager;
import com.ralrevio.support.export.ExporterRunKeeper;
import com.ralrevio.support.share.ShareSite;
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
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Uploads after a ride: with share sites signed in (the tokens the phone got from each site, handed in), a ride
 * ends (the app's own workout generator, started as adb starts it) and the app uploads its FIT file to each site.
 * Each stand-in keeps the very file the ride left; the workout's row marks each site uploaded with the site's id.
 * MyFitnessPal, Nike and RunKeeper take the workout converted (the app's own exporters): what each keeps is this ride.
 * Tokens are refreshed before uploading; an upload the site refuses (a token it never gave) fails with AUTH_ERROR.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareSiteUploadTest {

    @Test
    public void aRideIsUploadedToEachSignedInSite() throws Exception {
        LaunchApp.start();
        Context app = RuntimeEnvironment.getApplication();
        ShareSiteDataStore store = new ShareSiteDataStore(app);
        // Signed in from the phone; each site's OAuth2 base, or its user's e-mail and password.
        Map<ShareSiteType, String[]> oauth = new LinkedHashMap<>();
        oauth.put(ShareSiteType.STRAVA, SharePhone.STRAVA);
        oauth.put(ShareSiteType.KOMOOT, SharePhone.KOMOOT);
        oauth.put(ShareSiteType.SPORTTRACKS, SharePhone.SPORTTRACKS);
        oauth.put(ShareSiteType.TRAININGPEAKS2, SharePhone.TRAININGPEAKS);
        oauth.put(ShareSiteType.CYCLINGANALYTICS, SharePhone.CYCLINGANALYTICS);
        oauth.put(ShareSiteType.TODAYSPLAN, SharePhone.TODAYSPLAN);
        // Keeps each site's original access token, so the end of the test can tell that it was
        // replaced.
        Map<ShareSiteType, String> handedIn = new LinkedHashMap<>();
        for (Map.Entry<ShareSiteType, String[]> site : oauth.entrySet()) {
            handedIn.put(site.getKey(), SharePhone.signInDevice(site.getKey(), site.getValue()));
        }
        JSONObject rider = StandIns.call("https://ridewithgps.com/_standin/user", null);
        // The credentials come from the site's own test endpoint, so they are ones it accepts.
        SharePhone.hand(ShareSiteType.RIDEWITHGPS, rider.getString("email"), rider.getString("password"));
        // Credentials the site never issued: this site's upload is expected to fail with
        // AUTH_ERROR and leave the row unmarked.
        SharePhone.hand(ShareSiteType.DROPBOX, "never-given", "never-given");
        // These three have no BLE share-site type, so the phone can't hand them over: the rider signs in on the device.
        List<ShareSiteType> onDevice = Arrays.asList(ShareSiteType.MYFITNESSPAL, ShareSiteType.RUNKEEPER,
                ShareSiteType.NIKEFUEL);
        for (ShareSiteType site : onDevice) {
            SharePhone.signInOnPage(site);
        }

        Intent ride = new Intent("com.ralrevio.bolt.service.StdWorkoutGenerator.WO");
        ride.putExtra("durationSec", 600);
        ride.putExtra("deltaSec", 2);
        app.sendBroadcast(ride);

        ShareSiteUploadManager uploads = ShareSiteUploadManager.get();
        // One-element arrays let the lambdas passed to await store what they found for use after
        // the wait.
        StdPeriodDao[] workout = new StdPeriodDao[1];
        // The last workout in the table is taken to be this ride.
        assertTrue("ride saved", StandIns.await(() -> (workout[0] = lastWorkout()) != null, 120));
        StdWorkoutId id = workout[0].getStdWorkoutId();
        // The workout's row is written at its start, its FIT file at the builder's first flush.
        StdFitFile[] begun = new StdFitFile[1];
        assertTrue("FIT file begun", StandIns.await(
                () -> (begun[0] = StdFitFile.queryFirst(StdFileManager.get().getFitFolder(), id)) != null, 60));
        File fit = begun[0].getFile();
        // The file exists before it is complete, so hashing and uploading wait until its length
        // matches what its header declares.
        assertTrue("FIT file written", StandIns.await(() -> isWholeFit(fit), 60));
        // The generator ends its workout without the session manager's STOP; the host asks for the upload.
        app.sendBroadcast(new Intent("com.ralrevio.support.share.ShareSiteUploadService.UPLOAD_LAST"));
        // Every expected site must have a result, success or failure, before any is checked; a
        // site never asked leaves its result null and the wait runs out.
        assertTrue("uploads finished", StandIns.await(() -> handedIn.keySet().stream().allMatch(
                site -> uploads.getResult(id, site) != null) && uploads.getResult(id, ShareSiteType.RIDEWITHGPS) != null
                && uploads.getResult(id, ShareSiteType.DROPBOX) != null
                && onDevice.stream().allMatch(site -> uploads.getResult(id, site) != null), 180));

        // The hash is taken before the delete, which must succeed; from here on, the sites' copies
        // are matched only by this hash.
        String sha256 = sha256(fit);
        assertTrue(fit.delete());
        StdPeriodDao row = StdPeriodDao.queryWorkout(id);
        // Each row holds the type name, the list endpoint, the JSON array with its uploads, and
        // the field compared with the site id saved on the row, or null where no id is compared.
        String[][] kept = {
                {"STRAVA", "https://www.strava.com/_standin/uploads", "uploads", "activity_id"},
                {"KOMOOT", "https://external-api.komoot.de/_standin/tours", "tours", "id"},
                {"SPORTTRACKS", "https://api.sporttracks.mobi/_standin/activities", "activities", "id"},
                {"TRAININGPEAKS2", "https://api.trainingpeaks.com/_standin/workouts", "workouts", "id"},
                {"CYCLINGANALYTICS", "https://www.cyclinganalytics.com/_standin/rides", "rides", "id"},
                {"TODAYSPLAN", "https://whats.todaysplan.com.au/_standin/files", "files", null},
                {"RIDEWITHGPS", "https://ridewithgps.com/_standin/trips", "trips", null}};
        for (String[] site : kept) {
            ShareSiteType type = ShareSiteType.valueOf(site[0]);
            assertTrue(site[0], uploads.getResult(id, type).success());
            assertTrue(site[0], row.isShareSiteUploaded(type));
            // the file this ride left (the stand-ins are shared with other tests running alongside)
            JSONObject file = withSha256(StandIns.call(site[1], null).getJSONArray(site[2]), sha256);
            assertNotNull(site[0], file);
            if (site[3] != null) {
                // The id the site gave its upload must be the one the row saved for that site.
                assertEquals(site[0], file.getString(site[3]), row.getShareSiteWorkoutId(type));
            }
        }
        // The sites that take the workout converted: what arrived is this ride.
        String start = row.getStartTime().format("yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("GMT"));
        double distance = row.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0.0);
        JSONObject mfp = last(StandIns.call("https://api.myfitnesspal.com/_standin/exercises", null)
                .getJSONArray("exercises")).getJSONObject("body");
        assertTrue("MYFITNESSPAL", uploads.getResult(id, ShareSiteType.MYFITNESSPAL).success());
        assertEquals(start, mfp.getString("start_time"));
        // The duration may differ by up to 1 and the distance by 0.01 from the row's values.
        assertEquals(row.getActiveDurationMs(), mfp.getDouble("duration"), 1);
        assertEquals(distance, mfp.getDouble("distance"), 0.01);
        JSONObject rk = last(StandIns.call("https://api.runkeeper.com/_standin/activities", null)
                .getJSONArray("activities"));
        assertEquals(rk.getString("id"), row.getShareSiteWorkoutId(ShareSiteType.RUNKEEPER));
        assertEquals(row.getStartTime().format(ExporterRunKeeper.DATE_FORMAT),
                rk.getJSONObject("body").getString("start_time"));
        // The converted upload's total distance must match the row's accumulated distance within
        // 0.01.
        assertEquals(distance, rk.getJSONObject("body").getDouble("total_distance"), 0.01);
        JSONObject nike = last(StandIns.call("https://api.jalsalix.com/_standin/activities", null)
                .getJSONArray("activities")).getJSONArray("body").getJSONObject(0);
        assertTrue("NIKEFUEL", uploads.getResult(id, ShareSiteType.NIKEFUEL).success());
        // The first body entry's startTime must equal the row's start in milliseconds.
        assertEquals(row.getStartTimeMs(), nike.getLong("startTime"));
        for (ShareSiteType site : handedIn.keySet()) {
            if (site != ShareSiteType.TODAYSPLAN) { // its client uploads with the token it holds
                // Every other handed-in site must now hold a different access token, showing a
                // refresh ran before its upload.
                assertNotEquals("refreshed", handedIn.get(site), store.getAccessToken(site));
            }
        }
        ShareSiteUploadResult refused = uploads.getResult(id, ShareSiteType.DROPBOX);
        assertEquals(ShareSite.UploadErrorType.AUTH_ERROR, refused.getUploadError().getType());
        // A refused upload must not mark the row as uploaded for that site.
        assertFalse(row.isShareSiteUploaded(ShareSiteType.DROPBOX));
    }

    private static StdPeriodDao lastWorkout() {
        List<StdPeriodDao> workouts = StdPeriodDao.queryWorkouts();
        // Null while no workout exists, which keeps the await polling; otherwise the last entry
        // queryWorkouts returns.
        return workouts.isEmpty() ? null : workouts.get(workouts.size() - 1);
    }

    /** The generator has finished the file: its header's data size, the header and the CRC make its length. */
    private static boolean isWholeFit(File fit) {
        try {
            byte[] data = Files.readAllBytes(fit.toPath());
            // Bytes 4 to 7 hold the data size as an unsigned little-endian 32-bit value; the mask
            // stops a size of 2^31 or more from turning negative.
            long dataSize = ByteBuffer.wrap(data, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
            // data[0] is the header length. For example, a 14-byte header and 1000 data bytes need
            // a file of 1016 bytes, the 2 being the trailing CRC.
            return data.length == data[0] + dataSize + 2;
        } catch (Exception e) {
            return false;
        }
    }

    private static JSONObject withSha256(JSONArray files, String sha256) throws Exception {
        // Searched from the end, so the newest matching entry wins; null when none matches.
        for (int i = files.length() - 1; i >= 0; i--) {
            if (sha256.equals(files.getJSONObject(i).getString("sha256"))) {
                return files.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject last(JSONArray array) throws Exception {
        // An empty array makes getJSONObject throw, failing the test.
        return array.getJSONObject(array.length() - 1);
    }

    private static String sha256(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) {
            // Two lowercase hex digits per byte give a 64-character string, the form compared with
            // each entry's sha256 field.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
