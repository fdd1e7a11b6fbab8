package com.ralrevio.bolt.launch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import android.widget.EditText;

import com.ralrevio.boltcommon.sys.BApkUtils;
import com.ralrevio.common.io.FileHelper;
import com.ralrevio.support.R;
import com.ralrevio.support.cloud.StdCloudLoginActivity;
import com.ralrevio.support.database.StdFileManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * A test's own calls to the stand-in servers (stubs/servers, started by standins.sh), through the same host names
 * and trust store as the app: what a stand-in holds (its /_standin/ JSON) and the state a test may set there.
 * Also waits for a job that runs on the app's worker threads, with the main looper running, and joins the device to
 * a wifi network, the host playing the access point.
 */
public final class StandIns {

    /**
     * Never instantiated; all members are static.
     */
    private StandIns() {
    }

    /** GET (body null) or POST (JSON body) to a stand-in; the answer's JSON. */
    public static JSONObject call(String url, String body) throws IOException, JSONException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // A non-null body switches the request to POST with a JSON content type. With a null body
        // no method is set, so it stays the default GET.
        if (body != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status other than 200 becomes an IOException naming the URL and the code, so callers
        // never parse an error page as JSON.
        if (c.getResponseCode() != 200) {
            throw new IOException(url + " answered " + c.getResponseCode());
        }
        // The whole body is buffered and decoded as UTF-8 before parsing, so an empty body or a
        // JSON array at the top level fails with a JSONException.
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return new JSONObject(bytes.toString(StandardCharsets.UTF_8));
        }
    }

    /** Runs the main looper until the condition holds, at most the given real seconds; returns the condition. */
    public static boolean await(BooleanSupplier condition, int seconds) {
        // Multiplying by the long literal keeps the product in long: 60 seconds becomes
        // 60,000,000,000 ns, which would overflow an int. The deadline is measured in real time,
        // not in the looper's virtual time.
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        // The condition is checked before the deadline, so it is evaluated at least once even when
        // seconds is 0.
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            // Each round advances the main looper by 100 ms of virtual time, which delivers posted
            // callbacks and timers. The 20 ms real sleep that follows gives worker threads and
            // sockets time to make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the wait reports false, as a timeout does, so
                // the test's assertion fails instead of swallowing the interrupt.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /**
     * The device joins a wifi network: the app scans and saves the network (its own STARTSCAN and CONNECT_HIDDEN
     * broadcasts, as the phone's request ends in them), then the host reports the connection as Android does.
     */
    public static void joinWifi(String ssid) {
        // The app is sent its own scan and hidden-network broadcasts, and the looper is run after
        // each so that the receivers handle them in that order.
        Context app = RuntimeEnvironment.getApplication();
        String prefix = "com.ralrevio.bolt.service.BWifiManager.";
        app.sendBroadcast(new Intent(prefix + "STARTSCAN"));
        LaunchApp.runLooper();
        // The password is built from the SSID, so each network name gets its own credentials.
        app.sendBroadcast(new Intent(prefix + "CONNECT_HIDDEN").putExtra("ssid", ssid).putExtra("password", "secret-" + ssid));
        LaunchApp.runLooper();

        // The shadowed managers are set to a connected wifi network before any broadcast is sent,
        // so a receiver that queries ConnectivityManager or WifiManager sees the connection the
        // broadcast announces.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        shadowOf(connectivity).setActiveNetworkInfo(info);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        // The SSID is wrapped in double quotes, the form WifiInfo.getSSID returns for a UTF-8
        // network name, so the app's comparisons see the form Android reports.
        shadowOf(wifiInfo).setSSID("\"" + ssid + "\"");
        shadowOf(wifiInfo).setBSSID("02:00:00:00:00:01");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifiInfo);
        // Two broadcasts follow, the wifi network-state change and then the general connectivity
        // change, each carrying the same NetworkInfo. The last looper run delivers both.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, info)
                .putExtra(WifiManager.EXTRA_BSSID, wifiInfo.getBSSID())
                .putExtra(WifiManager.EXTRA_WIFI_INFO, wifiInfo));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        LaunchApp.runLooper();
    }

    /** Removes what a wifi join downloads to the device's storage (app updates, the map-pack catalogue), which outlives a run. */
    public static void removeDownloads() {
        // Either location may be null, and then it is skipped. The APK folder is deleted
        // recursively, while the catalogue is a single file.
        File apks = BApkUtils.getApkBaseDir();
        if (apks != null) {
            FileHelper.deleteFolder(apks);
        }
        File catalogue = StdFileManager.get().getMapPackDataFile();
        if (catalogue != null) {
            catalogue.delete();
        }
    }

    static final String CLOUD = "https://www.cloud-service.example";

    /** Opens the cloud sign-in screen as Android does and signs in with the e-mail and password typed. */
    public static StdCloudLoginActivity signIn(String email, String password) {
        // setup takes the activity through create, start and resume, so its views exist before the
        // fields are filled in. The click on the action view starts the sign-in, and the activity
        // is returned so the caller can wait on its outcome.
        StdCloudLoginActivity login = Robolectric.buildActivity(StdCloudLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.sclf_email)).setText(email);
        ((EditText) login.findViewById(R.id.sclf_password)).setText(password);
        login.findViewById(R.id.sclf_action).performClick();
        return login;
    }

    /** What the cloud stand-in holds, and the id of the account with this e-mail there (-1 for none). */
    public static JSONObject cloudState() throws IOException, JSONException {
        return call(CLOUD + "/_standin/cloud", null);
    }

    /**
     * The users are scanned in array order and the first e-mail match wins. A state object with no
     * "users" array throws a JSONException.
     */
    public static int cloudUserId(JSONObject state, String email) throws JSONException {
        JSONArray users = state.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (email.equals(users.getJSONObject(i).getString("email"))) {
                return users.getJSONObject(i).getInt("id");
            }
        }
        return -1;
    }
}
