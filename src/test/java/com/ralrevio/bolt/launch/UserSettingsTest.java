package com.ralrevio.bolt.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralrevio.bolt.service.sys.BUpgradeManagerApp;
import com.ralrevio.bolt.ui.activity.BHomeActivity;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.database.StdCfgManager.StdUserProfile;
import com.ralrevio.support.parse.ParseBoltAppUserSettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The user's settings on Parse (BoltAppUserSettingsV2), as the app-update check runs them for the signed-in cloud
 * user: joining wifi makes the user's row with the device's profile and log level; the maker's staff then make the
 * user an alpha tester on the row, and "Check updates" on sys info applies it: the page shows the ALPHA user.
 */
@RunWith(RobolectricTestRunner.class)
public class UserSettingsTest {

    private static final String ROWS = "https://parse.backend.example/_standin/classes/BoltAppUserSettingsV2";

    @Test
    public void theRowIsMadeForTheUserAndItsChangesApplied() throws Exception {
        BHomeActivity activity = SharePhone.startPastFirstRun();
        JSONObject user = PhoneCloudSignIn.account("Al", "Pha");
        PhoneCloudSignIn.signIn(user);
        String userId = user.getString("id");
        StandIns.joinWifi("home");

        // A one-element array lets the await lambda keep the row it found for the assertions that
        // follow.
        JSONObject[] row = new JSONObject[1];
        // rowOf returns null until the row exists, so the await polls until it appears.
        assertTrue("row made", StandIns.await(() ->
                (row[0] = ParseRecordsTest.rowOf("BoltAppUserSettingsV2", "user_id", userId)) != null, 60));
        assertEquals(StdUserProfile.STD.getKey(), row[0].getString("UserProfile"));
        assertEquals(ParseBoltAppUserSettings.logLevelToStr(Logger.getLogLevel()), row[0].getString("LogLevel"));
        // Waiting for state 5 makes sure the first check has finished before the row is changed,
        // so it cannot overwrite the change.
        assertTrue("first check done", StandIns.await(() -> BUpgradeManagerApp.get().getUpgradeState() == 5, 60));

        // A POST with a JSON body to the row's URL sets the profile to ALPHA and the channel to
        // alpha.
        StandIns.call(ROWS + "/" + row[0].getString("objectId"), new JSONObject().put("UserProfile", "ALPHA")
                .put("ReleaseChannel", "alpha").toString());
        LaunchApp.press("power_button.pressed");
        SysInfoCheckUpdatesTest.selectRow(activity, "sysInfoItem");
        LaunchApp.press("center_button.down");
        SysInfoCheckUpdatesTest.selectRow(activity, "versionAction");
        LaunchApp.press("center_button.down"); // CHECK

        // Both conditions must hold in the same poll: the stored profile is ALPHA, and a text on
        // the page begins with "ALPHA " and ends with the user's id.
        assertTrue("ALPHA applied", StandIns.await(() -> StdCfgManager.get().getUserProfile() == StdUserProfile.ALPHA
                && PageTexts.of(activity).stream().anyMatch(t -> t.startsWith("ALPHA ") && t.endsWith(userId)), 60));
        assertEquals("alpha", StdCfgManager.get().getUserReleaseChannel());
    }

    @After
    public void removeDownloads() {
        StandIns.removeDownloads();
    }
}
