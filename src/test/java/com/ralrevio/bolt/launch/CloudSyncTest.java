/*
 * Registers a new cloud account, seeds its heart-rate zones and share settings through the host's
 * cloud service, signs in on the device, and polls StdCfgManager until both have arrived. It then
 * waits for the sign-in's own syncs to store power zones at the cloud, changes the FTP on the
 * device, and polls the cloud's state until the new value appears. Every check goes through
 * StandIns.await, which re-runs a condition until it holds or the given time runs out.
 */
package com.ralrevio.bolt.launch;

import static org.junit.Assert.assertTrue;

import com.ralrevio.support.database.StdCfgManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The cloud sync (StdCloudManager.syncNow) against the cloud stand-in: signing in pulls the account's heart-rate
 * zones and share settings onto the device; a zone changed on the device afterwards is pushed to the cloud.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudSyncTest {

    @Test
    public void signInPullsZonesAndAChangeIsPushed() throws Exception {
        LaunchApp.start();
        // The nanosecond clock makes a new address on every run, so this account never holds state
        // from an earlier run.
        String email = "sync" + System.nanoTime() + "@mail.example";
        StandIns.call(StandIns.CLOUD + "/api/v1/users", "{\"user\":{\"email\":\"" + email + "\",\"password\":\"pw1\"}}");
        // The cloud holds these values before sign-in, so only a pull can bring them onto the
        // device.
        StandIns.call(StandIns.CLOUD + "/_standin/cloud/set", "{\"email\":\"" + email + "\",\"resource\":\"heart_rate_zones\","
                + "\"values\":{\"zone_1\":111,\"zone_2\":131,\"zone_3\":151,\"zone_4\":171,\"maximum\":188,\"resting\":47}}");
        StandIns.call(StandIns.CLOUD + "/_standin/cloud/set", "{\"email\":\"" + email + "\",\"resource\":\"share_settings\","
                + "\"values\":{\"livetrack_email\":\"friend@mail.example\"}}");

        StandIns.signIn(email, "pw1");
        StdCfgManager cfg = StdCfgManager.get();
        assertTrue("zones pulled", StandIns.await(() -> cfg.getUserHrMax() == 188
                && (Integer) cfg.getUserValue(StdCfgManager.StdCfgType.HR_ZONE_3_CEIL) == 151, 30));
        assertTrue("share settings pulled", StandIns.await(() -> cfg.getUserValue(
                StdCfgManager.StdCfgType.AUTO_POST_LT_URL_TO_EMAILS).toString().contains("friend@mail.example"), 30));

        // the sign-in's own syncs end with the zones the device holds saved at the cloud; then the rider sets an FTP
        assertTrue("zones pushed", StandIns.await(() -> ftpAtCloud(email) == 0, 30));
        // The condition never holds, so this waits the full 3 and lets the sign-in's syncs end
        // before the rider's change is made.
        StandIns.await(() -> false, 3);
        cfg.setUserFtp(263);
        assertTrue("ftp pushed", StandIns.await(() -> ftpAtCloud(email) == 263, 60));
    }

    /**
     * Returns -1 while the account has no power_zones resource or no ftp in it, and also on any
     * failure reading the state, so a poll simply tries again. The key joins the user id and the
     * name, for example 7 gives "7/power_zones".
     */
    private static int ftpAtCloud(String email) {
        try {
            JSONObject state = StandIns.cloudState();
            int id = StandIns.cloudUserId(state, email);
            JSONObject zones = state.getJSONObject("resources").optJSONObject(id + "/power_zones");
            return zones == null ? -1 : zones.optInt("ftp", -1);
        } catch (Exception e) {
            return -1;
        }
    }
}
