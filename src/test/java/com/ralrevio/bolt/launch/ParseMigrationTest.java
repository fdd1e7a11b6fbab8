/*
 * Signs the device in to a new cloud account on wifi and uses StandIns to put a ShareSiteStatus
 * row with a unique site name and an old user_objectID onto the Parse endpoint. It then waits
 * until no migration run is going on and sends the MIGRATE_ALL broadcast. ParseRecordsTest.rowOf
 * polls ShareSiteStatusV2 for the site name, and the copy's user_id, enabled flag and missing
 * user_objectID are checked. Finally the test waits until the manager is no longer running.
 */
package com.ralrevio.bolt.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.support.migration.StdMigrationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The Parse migration tasks (BMigrationManager) run again with a cloud id, on the migration manager's own MIGRATE_ALL
 * broadcast: the share-site status row of the Parse account's first version (ShareSiteStatus, on the Parse stand-in)
 * is copied to ShareSiteStatusV2 under the cloud user's id, without its user_objectID.
 */
@RunWith(RobolectricTestRunner.class)
public class ParseMigrationTest {

    @Test
    public void theShareSiteStatusIsMigratedToTheCloudUser() throws Exception {
        BACfgManager.get().setFirstRunState(BoltCfg.BFirstRunState.COMPLETE);
        LaunchApp.start();
        DeviceWifi.join();
        JSONObject user = PhoneCloudSignIn.account("Mig", "Rate");
        PhoneCloudSignIn.signIn(user);
        // nanoTime makes the site name unique, so rowOf finds this run's row and not one left in
        // the store by an earlier run.
        String site = "site" + System.nanoTime();
        StandIns.call("https://parse.backend.example/_standin/classes/ShareSiteStatus", new JSONObject()
                .put("siteName", site).put("enabled", true).put("user_objectID", "old1").toString());

        // The run that joining the network starts refuses MIGRATE_ALL while it is busy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // idleFor has already moved the main looper 2 s so that the wifi run has started; this
        // poll then waits for it to end before the broadcast.
        assertTrue("busy", StandIns.await(() -> !StdMigrationManager.get().isRunning(), 60));
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.ralrevio.support.migration.StdMigrationManager.MIGRATE_ALL"));
        JSONObject[] row = new JSONObject[1];
        assertTrue("not migrated", StandIns.await(() ->
                (row[0] = ParseRecordsTest.rowOf("ShareSiteStatusV2", "siteName", site)) != null, 60));
        // user_id must be the cloud account's id from the account JSON.
        assertEquals(user.getInt("id"), row[0].getInt("user_id"));
        assertTrue(row[0].getBoolean("enabled"));
        assertFalse(row[0].has("user_objectID"));
        // A second wait, so the run the broadcast started has ended before the test does.
        assertTrue("still running", StandIns.await(() -> !StdMigrationManager.get().isRunning(), 60));
    }
}
