/*
 * Checks the share sites built from ShareSiteType. Every entry in VALUES must create a client that
 * reports the same type and starts unauthorized. Five OAuth types must build an authorize URL with
 * response_type=code and their own redirect. A Strava token stored by one StravaClient must be
 * read by a new StravaClient but not by a TrainingPeaksClient2. Each test gets a fresh
 * application, so no token carries over from one test to the next.
 */
package com.ralrevio.support.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Every share site type makes a client of its own type, so tokens and upload results are stored
 * under the right site; an OAuth client's sign-in page carries its redirect; a token stored by one
 * client is seen by the next client of the same site only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ShareSiteTypeTest {

    @Test
    public void eachTypeMakesAClientOfThatType() {
        Context context = RuntimeEnvironment.getApplication();
        for (ShareSiteType type : ShareSiteType.VALUES) {
            ShareSite site = type.createShareSite(context);
            assertEquals(type, site.getShareSiteType());
            // Unauthorized in a fresh application, since nothing has stored a token yet.
            assertFalse(type.name(), site.isAuthorized());
            // Sites that upload FIT files take the direct path; the others export first.
            if (type == ShareSiteType.MYFITNESSPAL || type == ShareSiteType.NIKEFUEL || type == ShareSiteType.RUNKEEPER) {
                assertFalse(type.name(), site instanceof ShareSiteFit);
            }
        }
    }

    @Test
    public void oauthSignInPageCarriesClientAndRedirect() {
        Context context = RuntimeEnvironment.getApplication();
        for (ShareSiteType type : new ShareSiteType[]{ShareSiteType.STRAVA, ShareSiteType.TRAININGPEAKS2,
                ShareSiteType.BESTBIKESPLIT, ShareSiteType.RUNKEEPER, ShareSiteType.CYCLINGANALYTICS}) {
            ShareSite site = type.createShareSite(context);
            // Uri.getQueryParameter decodes the value, so the redirect compares equal even if it
            // is percent-encoded in the URL.
            Uri uri = Uri.parse(site.getAuthorizeUrl());
            assertEquals(type.name(), "code", uri.getQueryParameter("response_type"));
            assertEquals(type.name(), site.getRedirectUrl(), uri.getQueryParameter("redirect_uri"));
        }
    }

    @Test
    public void storedTokenIsKeptPerSite() {
        Context context = RuntimeEnvironment.getApplication();
        // The token is written through one instance and read through others, so it must be kept
        // outside the object, shared by every StravaClient.
        new StravaClient(context).setAccessToken("abc", "refresh");

        StravaClient strava = new StravaClient(context);
        assertTrue(strava.isAuthorized());
        assertEquals("abc", strava.getAccessToken());
        assertEquals("refresh", strava.getRefreshToken());
        // Another site sees nothing of the Strava token.
        assertFalse(new TrainingPeaksClient2(context).isAuthorized());

        // deauthorize clears the stored token, as a new client then shows.
        strava.deauthorize();
        assertFalse(new StravaClient(context).isAuthorized());
    }
}
