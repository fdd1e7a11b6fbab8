package com.ralrevio.bolt.launch;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ralrevio.bolt.ui.activity.BHomeActivity;

import com.ralrevio.support.share.ShareSiteType;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The phone's part in share-site tests: its own sign-in with a site (the site's authorize page, where its user is
 * signed in, then the code exchange, as the phone's app does), and handing what it got to the device through the
 * upload manager's auth hook, as adb sends it.
 */
final class SharePhone {

    private SharePhone() {
    }

    /** Each site's authorize page and token endpoint. */
    static final String[] STRAVA = {"https://www.strava.com/oauth/authorize", "https://www.strava.com/oauth/token"};
    static final String[] KOMOOT = {"https://auth.komoot.de/oauth/authorize", "https://auth.komoot.de/oauth/token"};
    static final String[] SPORTTRACKS = {"https://api.sporttracks.mobi/oauth2/authorize",
            "https://api.sporttracks.mobi/oauth2/token"};
    static final String[] TRAININGPEAKS = {"https://oauth.trainingpeaks.com/oauth/authorize",
            "https://oauth.trainingpeaks.com/oauth/token"};
    static final String[] CYCLINGANALYTICS = {"https://www.cyclinganalytics.com/api/auth",
            "https://www.cyclinganalytics.com/api/token"};
    static final String[] TODAYSPLAN = {"https://whats.todaysplan.com.au/authorize/phone",
            "https://whats.todaysplan.com.au/rest/oauth/access_token"};
    static final String[] RUNKEEPER = {"https://runkeeper.com/apps/authorize", "https://runkeeper.com/apps/token"};
    static final String[] NIKEFUEL = {"https://api.jalsalix.com/oauth/2.0/authorize",
            "https://api.jalsalix.com/oauth/2.0/token"};
    static final String MYFITNESSPAL = "https://www.myfitnesspal.com/oauth2/authorize";

    /** The tokens the site gives the phone: its token endpoint's answer. */
    static JSONObject signIn(String[] oauth) throws Exception {
        String authorizeUrl = oauth[0];
        String tokenUrl = oauth[1];
        String redirect = "https://phone.example/cb";
        HttpURLConnection page = (HttpURLConnection) new URL(authorizeUrl + "?client_id=phone&redirect_uri="
                + redirect).openConnection();
        page.setInstanceFollowRedirects(false);
        String code = Uri.parse(page.getHeaderField("Location")).getQueryParameter("code");
        HttpURLConnection exchange = (HttpURLConnection) new URL(tokenUrl).openConnection();
        exchange.setDoOutput(true);
        exchange.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        exchange.getOutputStream().write(("grant_type=authorization_code&client_id=phone&client_secret=phone-secret"
                + "&redirect_uri=" + redirect + "&code=" + code).getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(exchange.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The access token a site's authorize page gives the phone at once (the implicit grant, in the query). */
    static String signInImplicit(String authorizeUrl) throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL(authorizeUrl
                + "?response_type=token&client_id=phone&redirect_uri=https://phone.example/cb").openConnection();
        page.setInstanceFollowRedirects(false);
        return Uri.parse(page.getHeaderField("Location")).getQueryParameter("access_token");
    }

    /** Signs the phone in with the site and hands its tokens to the device; answers the access token. */
    static String signInDevice(Context app, ShareSiteType site, String[] oauth) throws Exception {
        JSONObject tokens = signIn(oauth);
        hand(app, site, tokens.getString("access_token"), tokens.getString("refresh_token"));
        return tokens.getString("access_token");
    }

    /** Starts the app and goes past the first-run pages (without a phone) to the workout page. */
    static BHomeActivity startPastFirstRun() {
        BHomeActivity activity = LaunchApp.start();
        for (int i = 0; i < 12; i++) {
            LaunchApp.press("right_button.down");
        }
        return activity;
    }

    /** Tokens (or user name and password) for a site, through the upload manager's auth hook. */
    static void hand(Context app, ShareSiteType site, String value1, String value2) {
        Intent auth = new Intent("com.ralrevio.support.share.ShareSiteUploadService.AUTH");
        auth.putExtra("site", site.getCode());
        auth.putExtra("value1", value1);
        auth.putExtra("value2", value2);
        app.sendBroadcast(auth);
        LaunchApp.runLooper();
    }
}
