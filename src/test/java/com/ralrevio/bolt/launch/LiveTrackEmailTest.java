/*
 * Checks the live-track e-mail end to end: share settings listing an address are set for an
 * account, the account signs in and starts a ride, and the test polls the kept mail list until a
 * mail to that address appears. It then checks that the mail's text holds the user's live-track
 * URL and that the sender name is the account's full name.
 */
package com.ralrevio.bolt.launch;

import static org.junit.Assert.assertTrue;

import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The live-track e-mail: with an address in the rider's live-track e-mail list, starting a ride makes a live-track
 * link on the cloud and sends it by Parse's sendMail (StdLiveTrackSendEmailTask), which the Parse stand-in keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveTrackEmailTest {

    @Test
    public void theLinkIsMailedWhenTheRideStarts() throws Exception {
        // Marks the first run complete before the app starts, so the button presses below act on
        // the normal pages.
        BACfgManager.get().setFirstRunState(BoltCfg.BFirstRunState.COMPLETE);
        LaunchApp.start();
        JSONObject user = PhoneCloudSignIn.account("Mia", "Rider");
        // the rider's live-track e-mail list, set on the account's web page; the device pulls it at sign-in
        StandIns.call("https://www.cloud-service.example/_standin/cloud/set", new JSONObject()
                .put("email", user.getString("email")).put("resource", "share_settings")
                .put("values", new JSONObject().put("livetrack_email", "friend@mail.example")).toString());
        // Signs in only after the settings are written: the device reads them at sign-in, so
        // setting them later would leave the list empty for this ride.
        PhoneCloudSignIn.signIn(user);

        LaunchApp.press("center_button.down"); // the rider dismisses the notice of the cloud account added
        LaunchApp.press("center_button.down"); // START
        JSONObject[] mail = new JSONObject[1];
        // The one-element array lets the lambda hand back the mail it found; StandIns.await keeps
        // retrying the lookup until it returns non-null or the limit of 30 runs out.
        assertTrue("no mail kept", StandIns.await(() -> (mail[0] = mailTo("friend@mail.example")) != null, 30));

        JSONArray links = StandIns.call("https://www.cloud-service.example/_standin/livetrack", null).getJSONArray("links");
        String url = null;
        for (int i = 0; i < links.length(); i++) {
            // Keeps the last matching entry, so if the user has several links, the one latest in
            // list order is the one the mail must contain.
            if (links.getJSONObject(i).getInt("user_id") == user.getInt("id")) {
                url = links.getJSONObject(i).getString("url");
            }
        }
        assertTrue(mail[0] + " has no link " + url, url != null && mail[0].getString("text").contains(url));
        assertTrue(mail[0].toString(), mail[0].getString("fromName").equals("Mia Rider"));
    }

    private static JSONObject mailTo(String address) {
        try {
            JSONArray mails = StandIns.call("https://parse.backend.example/_standin/mail", null).getJSONArray("mails");
            // Scans from the end so the most recent mail to the address wins. Any failure, such as
            // a body with no mails array yet, is treated as no mail, so await keeps polling.
            for (int i = mails.length() - 1; i >= 0; i--) {
                if (address.equals(mails.getJSONObject(i).getString("toEmail"))) {
                    return mails.getJSONObject(i);
                }
            }
        } catch (Exception e) {
            // none yet
        }
        return null;
    }
}
