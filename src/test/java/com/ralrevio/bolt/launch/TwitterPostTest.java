package com.ralrevio.bolt.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralrevio.support.share.ShareSiteTwitterLoginActivity;
import com.ralrevio.support.share.ShareSiteType;
import com.ralrevio.support.share.TwitterClient;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Twitter: the sign-in page (ShareSiteTwitterLoginActivity) gets a request token, the user approves on the site's
 * authorize page, and the verifier in the callback is exchanged for an access token, each request signed (OAuth
 * 1.0a, checked by the stand-in). The live-track tweet then reaches the site signed with that token.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TwitterPostTest {

    @Test
    public void signInThenTweet() throws Exception {
        LaunchApp.start();
        Context app = RuntimeEnvironment.getApplication();
        // The activity reads the site type from the "shareSiteType" extra.
        Intent intent = new Intent(app, ShareSiteTwitterLoginActivity.class);
        intent.putExtra("shareSiteType", ShareSiteType.TWITTER);
        ShareSiteTwitterLoginActivity page = Robolectric.buildActivity(ShareSiteTwitterLoginActivity.class, intent)
                .setup().get();
        // The WebView is taken as the first child of the activity's content view.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // A loaded URL means the request token was obtained and the authorize page was opened.
        assertTrue("authorize page", StandIns.await(() -> shadowOf(web).getLastLoadedUrl() != null, 20));

        HttpURLConnection authorize = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the 302 and its Location header, which holds the
        // callback, can be read directly.
        authorize.setInstanceFollowRedirects(false);
        assertEquals(302, authorize.getResponseCode());
        // Passing the callback to shouldOverrideUrlLoading plays the WebView's navigation, which
        // is what makes the activity exchange the verifier.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, authorize.getHeaderField("Location"));
        assertTrue("signed in", StandIns.await(page::isFinishing, 20));
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());

        // What StdLiveTrackLinksManager.checkSendAutoPosts sends once the live-track link is made.
        String message = "Follow my ride live " + System.nanoTime();
        new TwitterClient(app).sendTweet(message);
        assertTrue("tweeted", StandIns.await(() -> lastTweet().equals(message), 20));
    }

    /**
     * Returns the text of the last stored tweet, or "" when there are none, so the await keeps
     * polling. Exceptions become AssertionError so the method can be used in a lambda.
     */
    private static String lastTweet() {
        try {
            JSONArray tweets = StandIns.call("https://api.twitter.com/_standin/tweets", null).getJSONArray("tweets");
            return tweets.length() == 0 ? "" : tweets.getJSONObject(tweets.length() - 1).getString("text");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
