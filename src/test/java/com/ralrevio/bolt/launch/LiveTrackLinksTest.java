/*
 * Drives the live-track links screen as a user would. After sign-in the test opens the links
 * activity and taps the floating menu's first option to make a link, then waits for the cloud to
 * hold the link and for the screen to show its token. Finally it swipes the row away and waits for
 * the cloud to flag the link deleted. link re-reads the held links on every poll, and swipe builds
 * the gesture from raw motion events sent to the list.
 */
package com.ralrevio.bolt.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.support.R;
import com.ralrevio.support.livetrack.StdLiveTrackCfgLinksTestActivity;
import com.ralrevio.support.livetrack.StdLiveTrackLinksManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Live-track links on their screen (StdLiveTrackCfgLinksTestActivity, opened as Android opens it): the rider makes a
 * permanent link from the floating menu; the cloud stand-in holds it, never expiring, and the list shows it. Swiping
 * its row away deletes it at the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveTrackLinksTest {

    /**
     * Read with no body, this returns a links array whose entries carry user_id, token, url,
     * expires_at and deleted.
     */
    private static final String KEPT = "https://www.cloud-service.example/_standin/livetrack";

    @Test
    public void aLinkIsMadeAndListed() throws Exception {
        BACfgManager.get().setFirstRunState(BoltCfg.BFirstRunState.COMPLETE);
        LaunchApp.start();
        JSONObject user = PhoneCloudSignIn.account("Lin", "K");
        PhoneCloudSignIn.signIn(user);
        int userId = user.getInt("id");

        StdLiveTrackCfgLinksTestActivity page = Robolectric.buildActivity(StdLiveTrackCfgLinksTestActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StdLiveTrackCfgLinksTestActivity.class)).setup().get();
        page.findViewById(R.id.sfml2_button).performClick(); // the floating menu opens
        ((ViewGroup) page.findViewById(R.id.sfml2_options)).getChildAt(0).performClick(); // PERMANENT
        JSONObject[] link = new JSONObject[1];
        assertTrue("no link kept", StandIns.await(() -> (link[0] = link(userId)) != null, 30));
        // JSONObject.isNull is true both for an explicit null and for a missing key, so a link
        // with no expiry passes either way.
        assertTrue(link[0].isNull("expires_at"));

        String token = link[0].getString("token");
        // The token, not the URL, is what must appear among the page's texts.
        assertTrue("not listed", StandIns.await(() -> PageTexts.of(page).contains(token), 30));
        // Compares against the manager's first link, so the list is expected to hold only the link
        // just made.
        assertEquals(link[0].getString("url"), StdLiveTrackLinksManager.get().getLinks().get(0).getUrl());

        swipe(page.findViewById(R.id.slf_list));
        // Deletion is expected as a deleted flag on the held entry, not as its removal from the
        // list.
        assertTrue("not deleted", StandIns.await(() -> link(userId).optBoolean("deleted"), 30));
    }

    /** The user's finger swipes the list's first row to the right. */
    private static void swipe(View list) {
        View row = ((ViewGroup) list).getChildAt(0);
        // row.getTop is relative to the list, so the touches land at the vertical middle of the
        // first row in the list's own coordinates.
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Sends ten moves 20 ms apart, each a tenth of the list's width further right. On a
        // 400-pixel list, x runs 50, 90 and on up to 410, ending past the right edge, and the up
        // comes 220 ms after the down.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE,
                    10 + i * list.getWidth() / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, list.getWidth(), y, 0));
    }

    /** The user's last link the stand-in holds, or null. */
    private static JSONObject link(int userId) {
        try {
            // Any failure, such as an unreachable endpoint or a body with no links array, counts
            // as no link, so the caller keeps waiting.
            JSONArray links = StandIns.call(KEPT, null).getJSONArray("links");
            JSONObject found = null;
            for (int i = 0; i < links.length(); i++) {
                if (links.getJSONObject(i).getInt("user_id") == userId) {
                    found = links.getJSONObject(i);
                }
            }
            return found;
        } catch (Exception e) {
            return null;
        }
    }
}
