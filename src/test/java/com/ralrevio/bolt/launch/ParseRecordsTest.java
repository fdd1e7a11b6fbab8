/*
 * Starts the app, joins wifi and polls the Parse class BoltAppFileSystemStats for a row whose
 * btName is the device's BLE app token. It then checks the row's version string and first
 * dataAvailMb entry against this machine. rowOf, also used by other tests, lists a class through
 * StandIns and returns the last matching row, turning any error into null so it suits polling.
 */
package com.ralrevio.bolt.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.ralrevio.bolt.service.btle.BBtleManager;
import com.ralrevio.common.android.AppEnv;
import com.ralrevio.common.io.FileHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * BParseManager's records reach the Parse stand-in (parse-server on PostgreSQL): once the device's wifi connects,
 * its file-system stats are saved, a row with this device's name, version and free space.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ParseRecordsTest {

    /**
     * Base of the class-listing URL; the class name is appended to it.
     */
    private static final String ROWS = "https://parse.backend.example/_standin/classes/";

    @Test
    public void fileSystemStatsReachParseOnWifi() throws Exception {
        LaunchApp.start();
        DeviceWifi.join();

        // The app token is what the row's btName is matched against.
        String appToken = BBtleManager.get().getAppToken();
        JSONObject[] row = new JSONObject[1];
        assertTrue("no BoltAppFileSystemStats row of " + appToken, StandIns.await(() -> {
            row[0] = rowOf("BoltAppFileSystemStats", "btName", appToken);
            return row[0] != null;
        }, 30));

        Context context = RuntimeEnvironment.getApplication();
        assertEquals(AppEnv.getVersionName(context) + " (" + AppEnv.getVersionCode(context) + ")",
                row[0].getString("version"));
        // Free bytes divided by 1E06 give megabytes of 10^6 bytes, truncated: 5,432,100,000 bytes
        // give 5432. The row is allowed to differ by up to 1000 of these.
        int dataAvailMb = (int) (FileHelper.getAvailableBytes(Environment.getDataDirectory()) / 1E06);
        // the machine's disk is shared with other runs: its free space moves a little between the two reads
        assertEquals(dataAvailMb, row[0].getJSONArray("dataAvailMb").getInt(0), 1000);
    }

    /** The newest row of a Parse class whose field holds the value. */
    static JSONObject rowOf(String className, String field, String value) {
        try {
            JSONArray rows = StandIns.call(ROWS + className, null).getJSONArray("results");
            // Scanning from the end returns the last match in the results array.
            for (int i = rows.length() - 1; i >= 0; i--) {
                // optString avoids an exception for rows that lack the field.
                if (value.equals(rows.getJSONObject(i).optString(field))) {
                    return rows.getJSONObject(i);
                }
            }
            return null;
        } catch (Exception e) {
            // Any network or JSON failure reads as no row, so a polling caller simply tries again.
            return null;
        }
    }
}
