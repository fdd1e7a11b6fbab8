/*
 * Checks that a workout's end uploads the device logs to the signed-in cloud account. An account
 * is made through the cloud API and signed in on the login screen. The test raises the user log
 * level and writes a known log file. Starting and stopping a workout triggers the upload. It then
 * polls the cloud state for a log row under the user's id, downloads that zip by its id, and
 * checks that the stored size and the file's contents match.
 */
package com.ralrevio.bolt.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralrevio.support.cloud.StdCloudLoginActivity;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.database.StdFileManager;
import com.ralrevio.support.stdworkout.StdSessionManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The application-log upload (StdCloudLogUploadManager) against the cloud stand-in: with verbose logging and a
 * signed-in account, the logs of the device are zipped when a workout ends and arrive whole at the cloud.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudLogUploadTest {

    @Test
    public void aWorkoutsLogsArriveWhole() throws Exception {
        LaunchApp.start();
        StandIns.joinWifi("home");
        // A fresh address per run, so the user id lookup finds only this run's account.
        String email = "logs" + System.nanoTime() + "@mail.example";
        // Made straight through the API, so only the sign-in goes through the screen.
        StandIns.call(StandIns.CLOUD + "/api/v1/users", "{\"user\":{\"email\":\"" + email + "\",\"password\":\"pw2\"}}");
        StdCloudLoginActivity login = StandIns.signIn(email, "pw2");
        assertTrue("signed in", StandIns.await(login::isFinishing, 20));

        // Set after sign-in and before the workout, whose end triggers the upload.
        StdCfgManager.get().setUserLogLevel(2);
        // the device's log, as its log saver writes it
        String log = "12-15 03:50:00.000 I/Ride: " + email + " rode\n";
        // The name is the one the zip entries are searched for below.
        File logFile = new File(StdFileManager.get().getLogFolder(), "logcat-test.txt");
        Files.write(logFile.toPath(), log.getBytes(StandardCharsets.UTF_8));

        StdSessionManager.get().startWorkout();
        // The looper runs between start and stop so the workout is running before it is stopped.
        LaunchApp.runLooper();
        StdSessionManager.get().stopWorkout();

        // The row may appear late or not at all; the helper returns null until it exists, allowing
        // 60.
        assertTrue("log uploaded", StandIns.await(() -> uploaded(email) != null, 60));
        JSONObject upload = uploaded(email);
        assertEquals("application", upload.getString("kind"));
        byte[] zip;
        try (InputStream in = new URL(StandIns.CLOUD + "/_standin/cloud/logs/" + upload.getInt("id")).openStream()) {
            zip = in.readAllBytes();
        }
        // The size the cloud recorded must equal the bytes served, so a truncated upload fails
        // here.
        assertEquals(upload.getJSONObject("file").getInt("size"), zip.length);
        boolean found = false;
        try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e = entries.getNextEntry(); e != null; e = entries.getNextEntry()) {
                // Matched by name ending, since the entry name may carry a folder path.
                if (e.getName().endsWith("logcat-test.txt")) {
                    // When several entries match, the last one decides the result.
                    found = log.equals(new String(entries.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
        assertTrue("the log file whole in the zip", found);
    }

    @After
    public void removeDownloads() {
        StandIns.removeDownloads();
    }

    /**
     * Returns the first log row of the user with this email, or null when there is none. Any
     * exception, such as the user missing from the state, also gives null, so await keeps polling
     * instead of failing.
     */
    private static JSONObject uploaded(String email) {
        try {
            JSONObject state = StandIns.cloudState();
            int id = StandIns.cloudUserId(state, email);
            JSONArray logs = state.getJSONArray("logs");
            for (int i = 0; i < logs.length(); i++) {
                if (logs.getJSONObject(i).getInt("user_id") == id) {
                    return logs.getJSONObject(i);
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }
}
