package com.ralrevio.bolt.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.parse.ParseObject;
import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.support.migration.StdMigrationManager;
import com.ralrevio.support.migration.StdMigrationManager.StdMigrationTaskResult;
import com.ralrevio.support.migration.StdMigrationTask_Parse3_ShareSiteStatus;
import com.ralrevio.support.migration.StdMigrationTask_Parse4_Routes;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

/**
 * The Parse migration tasks (BMigrationManager) run again with a cloud id, on the migration manager's own MIGRATE_ALL
 * broadcast: the share-site status row of the Parse account's first version (ShareSiteStatus, on the Parse stand-in)
 * is copied to ShareSiteStatusV2 under the cloud user's id, without its user_objectID. A row that cannot be copied
 * leaves no partial copy and the task asks to try again; so does a route pinned by the first version (RoutesV2).
 */
@RunWith(RobolectricTestRunner.class)
public class ParseMigrationTest {

    private static final String PARSE = "https://parse.backend.example/_standin/";

    @Test
    public void theShareSiteStatusIsMigratedToTheCloudUser() throws Exception {
        BACfgManager.get().setFirstRunState(BoltCfg.BFirstRunState.COMPLETE);
        LaunchApp.start();
        DeviceWifi.join();
        JSONObject user = PhoneCloudSignIn.account("Mig", "Rate");
        PhoneCloudSignIn.signIn(user);
        String site = "site" + System.nanoTime();
        // An older row whose position the V2 table cannot take (text, not a number) fails to copy after the first.
        StandIns.call(PARSE + "classes/ShareSiteStatusV2", new JSONObject().put("user_id", 0).put("position", 1).toString());
        JSONObject older = StandIns.call(PARSE + "classes/ShareSiteStatus", new JSONObject()
                .put("siteName", site + "-older").put("enabled", true).put("position", "first").toString());
        StandIns.call(PARSE + "classes/ShareSiteStatus", new JSONObject()
                .put("siteName", site).put("enabled", true).put("user_objectID", "old1").toString());

        // The run that joining the network starts refuses MIGRATE_ALL while it is busy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue("busy", StandIns.await(() -> !StdMigrationManager.get().isRunning(), 60));
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.ralrevio.support.migration.StdMigrationManager.MIGRATE_ALL"));
        int failed = awaitResult(StdMigrationTask_Parse3_ShareSiteStatus.KEY);
        // Once the row is mended, the task's retry copies both rows.
        StandIns.call(PARSE + "classes/ShareSiteStatus/" + older.getString("objectId"),
                new JSONObject().put("position", new JSONObject().put("__op", "Delete")).toString());
        int retried = rerun(StdMigrationTask_Parse3_ShareSiteStatus.KEY);
        assertEquals(StdMigrationTaskResult.FAILED_TRY_AGAIN.getCode(), failed);
        assertEquals(StdMigrationTaskResult.SUCCESS.getCode(), retried);
        assertNotNull(ParseRecordsTest.rowOf("ShareSiteStatusV2", "siteName", site + "-older"));
        JSONObject[] row = new JSONObject[1];
        assertTrue("not migrated", StandIns.await(() ->
                (row[0] = ParseRecordsTest.rowOf("ShareSiteStatusV2", "siteName", site)) != null, 60));
        assertEquals(user.getInt("id"), row[0].getInt("user_id"));
        assertTrue(row[0].getBoolean("enabled"));
        assertFalse(row[0].has("user_objectID"));
        assertTrue("still running", StandIns.await(() -> !StdMigrationManager.get().isRunning(), 60));

        // Routes that the first version pinned (RoutesV2): one's distance the RoutesV3 table cannot take (text).
        StandIns.call(PARSE + "classes/RoutesV3", new JSONObject().put("user_id", 0).put("distance", 1.0).toString());
        ParseObject loop = ParseObject.create("RoutesV2");
        loop.put("provider", "WAHOO");
        loop.put("name", site + "-loop");
        loop.put("distance", 1000.0);
        ParseObject hill = ParseObject.create("RoutesV2");
        hill.put("provider", "WAHOO");
        hill.put("name", site + "-hill");
        hill.put("distance", "2 km");
        ParseObject.pinAll("LOCAL", Arrays.asList(loop, hill));
        failed = rerun(StdMigrationTask_Parse4_Routes.KEY);
        hill.put("distance", 2000.0);
        hill.pin("LOCAL");
        retried = rerun(StdMigrationTask_Parse4_Routes.KEY);
        assertEquals(StdMigrationTaskResult.FAILED_TRY_AGAIN.getCode(), failed);
        assertEquals(StdMigrationTaskResult.SUCCESS.getCode(), retried);
        assertNotNull(ParseRecordsTest.rowOf("RoutesV3", "name", site + "-loop"));
        assertNotNull(ParseRecordsTest.rowOf("RoutesV3", "name", site + "-hill"));
    }

    /** Runs the migration task of that key again, as its RERUN broadcast asks; answers the result it keeps. */
    private static int rerun(String key) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.ralrevio.support.migration.StdMigrationManager.RERUN").putExtra("key", key));
        return awaitResult(key);
    }

    /** The result that the migration task of that key keeps, once the broadcast just sent has run it. */
    private static int awaitResult(String key) {
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("StdMigrationManager", 0);
        StandIns.await(() -> prefs.contains(key) && !StdMigrationManager.get().isRunning(), 60);
        return prefs.getInt(key, -1);
    }
}
