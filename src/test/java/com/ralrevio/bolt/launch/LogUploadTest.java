/*
 * Checks the log upload end to end. After joining wifi, the test writes a 100,000-byte log into
 * the log folder, sends the LOG broadcast and waits for BParseManager's status to read SENT. It
 * then finds the Parse row keyed by the app token and checks that its URL names the bucket and the
 * token. Last, it hashes the zip left in the private tmp folder and looks for an object in the
 * bucket listing with the same MD5 and size.
 */
package com.ralrevio.bolt.launch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ralrevio.bolt.service.btle.BBtleManager;
import com.ralrevio.bolt.service.sys.BFileManager;
import com.ralrevio.bolt.service.sys.BParseManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * The log upload of BParseManager (its LOG broadcast): the logs are zipped, the zip goes to S3 through
 * TransferUtility with Cognito credentials and arrives whole in the log bucket, and a BoltAppLogFiles row on Parse
 * holds its URL.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogUploadTest {

    @Test
    public void logsReachTheBucketWholeAndTheirRowParse() throws Exception {
        LaunchApp.start();
        // Joins wifi before the broadcast, so the upload has a network when it starts.
        DeviceWifi.join();
        // a log an earlier run left (the host has no logcat to write one)
        File log = new File(BFileManager.get().getLogFolder(), "earlier.log");
        // A fixed 100,000 bytes of 'x' gives the zip known content to compare.
        byte[] text = new byte[100_000];
        Arrays.fill(text, (byte) 'x');
        Files.write(log.toPath(), text);

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.ralrevio.bolt.service.BParseManager.LOG"));
        // The current status is the assertion message, so a timeout shows the last state reached.
        assertTrue(BParseManager.get().getLogStatus(),
                StandIns.await(() -> BParseManager.get().getLogStatus().equals("SENT"), 60));

        // rowOf finds the BoltAppLogFiles row whose btName equals the app token.
        JSONObject row = ParseRecordsTest.rowOf("BoltAppLogFiles", "btName", BBtleManager.get().getAppToken());
        assertNotNull(row);
        // The URL must point into the bucket and start with the app token followed by a dash.
        assertTrue(row.getString("logFile_url"), row.getString("logFile_url").startsWith(
                "https://example-first-bucket.s3.amazonaws.com/" + BBtleManager.get().getAppToken() + "-"));

        byte[] zip = Files.readAllBytes(BFileManager.get().getPrivateTmpFile("logs.zip").toPath());
        // Formats the MD5 as 32 lowercase hex digits: BigInteger with signum 1 reads the digest as
        // positive, and %032x keeps its leading zeros.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(zip)));
        JSONArray objects = StandIns.call("https://s3.amazonaws.com/_standin/example-first-bucket", null)
                .getJSONArray("objects");
        JSONObject stored = null;
        for (int i = 0; i < objects.length(); i++) {
            // Matches objects by checksum rather than by key, so the check holds whatever name the
            // upload chose; the size check then confirms the bytes arrived whole.
            if (objects.getJSONObject(i).getString("md5").equals(md5)) {
                stored = objects.getJSONObject(i);
            }
        }
        assertNotNull("no object with the zip's bytes in the bucket: " + objects, stored);
        assertEquals(zip.length, stored.getInt("size"));
        log.delete();
    }
}
