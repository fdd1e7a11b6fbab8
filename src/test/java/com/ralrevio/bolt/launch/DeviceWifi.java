/*
 * Marks wifi as connected on Robolectric's connectivity manager, then sends the app's wifi
 * broadcasts in order: start a scan, join a hidden network named home, and stop the scan.
 */
package com.ralrevio.bolt.launch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * A run's wifi: the user joins a network by the device's wifi broadcasts (scan, then join by name and password), and
 * the host has that network connected, as the access point would.
 */
final class DeviceWifi {

    /**
     * Prefix of the broadcast actions; each call below appends the action's name.
     */
    private static final String WIFI = "com.ralrevio.bolt.service.BWifiManager.";

    private DeviceWifi() {
    }

    static void join() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connectivity is set first, so the network already looks connected when the app handles
        // the join.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(WIFI + "STARTSCAN"));
        // The condition never holds, so this gives the scan its full 3 before the join is sent.
        StandIns.await(() -> false, 3);
        // The network's name and password travel as the ssid and password extras.
        app.sendBroadcast(new Intent(WIFI + "CONNECT_HIDDEN").putExtra("ssid", "home").putExtra("password", "secret123"));
        StandIns.await(() -> false, 1);
        app.sendBroadcast(new Intent(WIFI + "STOPSCAN"));
    }
}
