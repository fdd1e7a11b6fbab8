package com.ralrevio.bolt.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralrevio.bolt.service.btle.BShareCharacteristic;
import com.ralrevio.bolt.service.btle.CompanionLink;
import com.ralrevio.bolt.ui.activity.BHomeActivity;
import com.ralrevio.boltcommon.data.BShareSiteTypeHelper;
import com.ralrevio.connector.packets.bolt.share.BShareAuthDataCodec;

import com.ralrevio.support.share.ShareSiteOAuthLoginActivity;
import com.ralrevio.support.share.ShareSiteType;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The phone's part in share-site tests: its own sign-in with a site (the site's authorize page, where its user is
 * signed in, then the code exchange, as the phone's app does), and handing what it got to the device over BLE; and
 * the rider's sign-in on the device's own page, for a site that the phone can't hand over.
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

    /** Signs the phone in with the site and hands its tokens to the device; answers the access token. */
    static String signInDevice(ShareSiteType site, String[] oauth) throws Exception {
        JSONObject tokens = signIn(oauth);
        hand(site, tokens.getString("access_token"), tokens.getString("refresh_token"));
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

    /** Tokens (or user name and password) for a site, sent to the device over BLE as AUTH_DATA, as the phone does. */
    static void hand(ShareSiteType site, String value1, String value2) {
        hand(new CompanionLink(), site, value1, value2);
    }

    /** The same over the given link; answers the device's share characteristic, its notifications on for the phone. */
    static BShareCharacteristic hand(CompanionLink link, ShareSiteType site, String value1, String value2) {
        BShareCharacteristic share = new BShareCharacteristic(link);
        BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        BluetoothGattDescriptor ccc = share.getRawCharacteristic().getDescriptors().get(0);
        share.onDescriptorWriteRequest(phone, ccc, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        String[] strings = value2 == null ? new String[] {value1} : new String[] {value1, value2};
        for (byte[] part : BShareAuthDataCodec.encodeReqParts(BShareSiteTypeHelper.sst2bsst(site), strings, 20)) {
            share.onCharacteristicWriteRequest(phone, part);
        }
        LaunchApp.runLooper();
        return share;
    }

    /**
     * Signs in on the site's page as a signed-in user does: its WebView follows the site's redirect, and the page
     * ends with RESULT_OK.
     */
    static void signInOnPage(ShareSiteType type) throws Exception {
        ShareSiteOAuthLoginActivity page = open(type);
        WebView web = webOf(page);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirectOf(shadowOf(web).getLastLoadedUrl()));
        assertTrue("signed in", StandIns.await(page::isFinishing, 20));
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }

    static WebView webOf(ShareSiteOAuthLoginActivity page) {
        return (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    }

    static ShareSiteOAuthLoginActivity open(ShareSiteType type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareSiteOAuthLoginActivity.class);
        intent.putExtra("shareSiteType", type);
        return Robolectric.buildActivity(ShareSiteOAuthLoginActivity.class, intent).setup().get();
    }

    /** Where the site's sign-in page sends the browser of a signed-in user: the Location of its redirect. */
    static String redirectOf(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        String location = connection.getHeaderField("Location");
        // the WebView hands the URL on with its scheme in lower case
        int colon = location.indexOf(':');
        return location.substring(0, colon).toLowerCase(Locale.US) + location.substring(colon);
    }
}
