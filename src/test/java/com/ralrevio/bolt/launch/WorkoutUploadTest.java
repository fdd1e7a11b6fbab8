package com.ralrevio.bolt.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;

import com.ralrevio.bolt.service.btle.BBtleManager;
import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.bolt.service.sys.BFileManager;
import com.ralrevio.bolt.service.sys.BParseManager;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.support.stdworkout.StdPeriodDao;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

/**
 * After a ride, BParseManager's records: the battery stats of the ride (the host's battery drained from 90 to 85 %)
 * reach Parse; once wifi connects again after the ride, its FIT files, zipped, arrive whole in the workout bucket on S3 and a
 * BoltAppLogFiles row holds their URL and the ride's distance.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutUploadTest {

    /**
     * A sticky broadcast stays available to receivers registered later. With a scale of 100, the
     * level is the percentage itself.
     */
    private static void battery(int percent) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    @Test
    public void aRideIsUploadedAndItsBatteryStatsSaved() throws Exception {
        BACfgManager.get().setFirstRunState(BoltCfg.BFirstRunState.COMPLETE);
        // The level is set before the app starts, so the ride's start reading is 90.
        battery(90);
        LaunchApp.start();
        DeviceWifi.join(); // the home network, known before the ride
        LaunchApp.press("center_button.down"); // START
        new DeviceGps().ride(10);
        LaunchApp.press("center_button.down"); // PAUSE
        // The level drops to 85 while the ride is paused, before STOP, so the end reading is 85.
        battery(85);
        LaunchApp.press("left_button.down"); // STOP
        LaunchApp.press("right_button.down"); // YES
        // The app token is the key for all three records: deviceId in the battery stats, btName in
        // the log-file row, and the zip's file name.
        String appToken = BBtleManager.get().getAppToken();

        JSONObject[] stats = new JSONObject[1];
        assertTrue("no battery stats", StandIns.await(
                () -> (stats[0] = ParseRecordsTest.rowOf("BoltAppBatteryStats", "deviceId", appToken)) != null, 30));
        assertEquals(90, stats[0].getInt("startBattery"));
        assertEquals(85, stats[0].getInt("endBattery"));

        // On failure, the assertion message is the last workout status seen; the test waits for it
        // to become "DONE".
        assertTrue(BParseManager.get().getWorkoutStatus(),
                StandIns.await(() -> BParseManager.get().getWorkoutStatus().equals("DONE"), 60));

        StdPeriodDao workout = StdPeriodDao.queryLastWorkout(appToken, false);
        JSONObject row = ParseRecordsTest.rowOf("BoltAppLogFiles", "btName", appToken);
        assertNotNull(row);
        assertTrue(row.toString(),
                row.getString("workoutFile_url").startsWith("https://example-second-bucket.s3.amazonaws.com/"));
        // The row's distance must match the workout's accumulated distance to within 1e-6; -1.0 is
        // the default passed for a missing value.
        assertEquals(workout.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, -1.0), row.getDouble("distance"), 1e-6);

        byte[] zip = Files.readAllBytes(BFileManager.get()
                .getPrivateTmpFile(appToken + "-" + workout.getWorkoutId() + ".zip").toPath());
        // BigInteger(1, …) treats the digest as positive, and %032x pads it to 32 hex digits, so
        // leading zero bytes are kept.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(zip)));
        JSONArray objects = StandIns.call("https://s3.amazonaws.com/_standin/example-second-bucket", null)
                .getJSONArray("objects");
        boolean whole = false;
        // The zip counts as whole when any listed object matches both its MD5 and its byte length.
        for (int i = 0; i < objects.length(); i++) {
            whole |= objects.getJSONObject(i).getString("md5").equals(md5)
                    && objects.getJSONObject(i).getInt("size") == zip.length;
        }
        assertTrue("the zip is not whole in the bucket: " + objects, whole);
    }
}
