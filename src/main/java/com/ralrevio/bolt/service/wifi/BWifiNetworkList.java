/*
 * Keeps the known Wi-Fi networks keyed by SSID and brings them in line with the platform's saved
 * configurations, scan results and current connection. refresh relinks Android network ids and
 * updates the security, BSSID, level, connected, available and saved state on each BWifiNetwork.
 * It then sends a scan-result notification for each network whose changed flag was set. Entries
 * are only ever added, so a network's peer-side id stays stable between refreshes. refresh calls
 * getOrCreate while already holding ML, which works because Java monitors are reentrant.
 */
package com.ralrevio.bolt.service.wifi;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.bolt.service.btle.BBtleManager;
import com.ralrevio.common.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class BWifiNetworkList {

    private static class MustLock {

        /**
         * Keyed by the stripped SSID from BWifiNetwork.getSsid, which is the same key getOrCreate
         * looks up.
         */
        @NonNull
        final Map<String, BWifiNetwork> networks = new HashMap<>();
    }

    @NonNull
    private final MustLock ML = new MustLock();

    @NonNull
    private static final Logger logger = new Logger("BWifiNetworkList");

    @NonNull
    private final Context mContext;

    @NonNull
    private final BWifiManagerProxy mWifiManager;

    BWifiNetworkList(@NonNull Context ctx, @NonNull BWifiManagerProxy wifiManager) {
        this.mContext = ctx;
        this.mWifiManager = wifiManager;
    }

    @NonNull
    public Collection<BWifiNetwork> getAll() {
        synchronized (ML) {
            // Returns a copy so callers can iterate without holding the lock while refresh may add
            // entries.
            return new ArrayList<>(ML.networks.values());
        }
    }

    @Nullable
    public BWifiNetwork getByNetworkIdAndroid(int networkIdAndroid) {
        // Negative ids mark networks with no saved configuration, so they must never match one
        // another.
        if (networkIdAndroid < 0) {
            return null;
        }

        synchronized (ML) {
            for (BWifiNetwork nw : ML.networks.values())
                if (nw.getNetworkIdAndroid() == networkIdAndroid)
                    return nw;

            return null;
        }
    }

    @Nullable
    BWifiNetwork get(int networkIdBolt) {
        synchronized (ML) {
            // A linear scan is enough because ids are unique: each is taken from the map size at
            // insertion, and entries are never removed.
            for (BWifiNetwork nw : ML.networks.values())
                if (nw.getNetworkIdBolt() == networkIdBolt)
                    return nw;

            return null;
        }
    }

    @Nullable
    BWifiNetwork getOrCreate(@NonNull String ssid) {
        BWifiNetwork wifiNetwork;
        synchronized (ML) {
            wifiNetwork = ML.networks.get(ssid);
            if (wifiNetwork != null)
                return wifiNetwork;

            // The new id is the current map size, so ids run 0, 1, 2… in creation order. Once 256
            // entries exist, size 256 exceeds 255 and the network is refused, keeping every id
            // within 0 to 255.
            int newIdBolt = ML.networks.size();
            if (newIdBolt < 0 || newIdBolt > 255) {

                logger.e("getOrCreate max wifi network count reached", newIdBolt);
                return null;

            }

            wifiNetwork = new BWifiNetwork(newIdBolt, ssid);
            ML.networks.put(wifiNetwork.getSsid(), wifiNetwork);
            return wifiNetwork;
        }
    }

    void refresh() {
        synchronized (ML) {
            // Every link is cleared first, so a configuration deleted since the last refresh
            // leaves its network with no Android id.
            for (BWifiNetwork nw : ML.networks.values())
                nw.setNetworkIdAndroid(-1);

            Set<String> saved = new HashSet<>();
            List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks("refresh");
            if (configuredNetworks != null) {
                for (WifiConfiguration i : configuredNetworks) {
                    String ssid = BWifiUtils.removeQuotes(i.SSID);
                    saved.add(ssid);

                    BWifiNetwork wifiNetwork = getOrCreate(ssid);
                    if (wifiNetwork != null) {
                        // Security comes from the saved configuration here, and the scan loop
                        // below overwrites it for networks that are also visible.
                        wifiNetwork.setSecurity(BWifiUtils.getSecurityType(i));
                        wifiNetwork.setNetworkIdAndroid(i.networkId);
                    }
                }
            }

            Set<String> available = new HashSet<>();
            List<ScanResult> results = mWifiManager.getScanResults();
            if (results != null) {
                for (ScanResult i : results) {
                    String ssid = BWifiUtils.removeQuotes(i.SSID);
                    available.add(ssid);

                    BWifiNetwork wifiNetwork = getOrCreate(ssid);
                    if (wifiNetwork != null) {
                        if (i.BSSID != null)
                            wifiNetwork.setBssid(i.BSSID);

                        // Maps the RSSI onto 255 buckets, giving a level from 0 to 254.
                        int level = WifiManager.calculateSignalLevel(i.level, 255);
                        wifiNetwork.setLevel(level);

                        wifiNetwork.setSecurity(BWifiUtils.getScanResultSecurity(i.capabilities));
                    }
                }
            }

            int connectedNetworkIdAndroid = -1;
            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                // Only CONNECTED and OBTAINING_IPADDR count as connected. Any other supplicant
                // state leaves -1, and every network is then marked disconnected.
                NetworkInfo.DetailedState detailedState = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
                if (detailedState == NetworkInfo.DetailedState.CONNECTED
                        || detailedState == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                    connectedNetworkIdAndroid = wifiInfo.getNetworkId();
                }
            }

            for (BWifiNetwork wifiNetwork : ML.networks.values()) {
                String ssid = wifiNetwork.getSsid();
                // Example: if the connected id is 4, the network linked to 4 becomes connected and
                // all others do not. Unlinked networks (-1) can never match because this branch
                // requires an id of 0 or more.
                if (connectedNetworkIdAndroid >= 0) {
                    wifiNetwork.setConnected(wifiNetwork.getNetworkIdAndroid() == connectedNetworkIdAndroid);
                } else {
                    wifiNetwork.setConnected(false);
                }
                wifiNetwork.setAvailable(available.contains(ssid));
                wifiNetwork.setSaved(saved.contains(ssid));
            }

            // The BLE packet limit bounds how the name packet is encoded.
            int maxPacketSize = BBtleManager.get().getMaxPacketSize();

            for (BWifiNetwork wifiNetwork : ML.networks.values()) {
                // Clearing the flag here means each change is notified once, with the data and
                // name packets sent together.
                if (wifiNetwork.checkResetChanged()) {
                    byte[] data = wifiNetwork.getDataPacket().encodeRsp();
                    byte[] name = wifiNetwork.getNamePacket().encodeRsp(maxPacketSize);
                    BWifiManager.Listener.notifyScanResult(mContext, data, name);
                }
            }
        }
    }
}
