/*
 * Carries out the Wi-Fi actions the peer asks for (connect to a scanned or hidden network, forget
 * a network) on top of BWifiManagerProxy. It also keeps a BWifiNetworkList current while scanning
 * is enabled. A null list in ML means scanning is off: enable creates or drops the list, and the
 * lookups and actions then return null or NOT_SCANNING. connect, connectHidden and forget all
 * change the configuration, save it, reassociate, then refresh the list so the new flags are
 * notified. onPoll also removes platform configurations when the stored network count is zero, and
 * records the current count afterwards.
 */
package com.ralrevio.bolt.service.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltWifi;

import java.util.Collection;
import java.util.List;

class BWifiScanMonitor {

    private static class MustLock {

        /**
         * Null while scanning is disabled. Each time scanning is enabled it is replaced with a
         * fresh, empty list, so peer-side ids restart from 0.
         */
        @Nullable
        BWifiNetworkList networkList;
    }

    @NonNull
    private final MustLock ML = new MustLock();

    @NonNull
    private static final Logger logger = new Logger("BWifiScanMonitor");

    @NonNull
    private final Context mContext;

    @NonNull
    private final BWifiManagerProxy mWifiManager;

    BWifiScanMonitor(@NonNull Context ctx, @NonNull BWifiManagerProxy wifiManager) {
        this.mContext = ctx;
        this.mWifiManager = wifiManager;
    }

    @Nullable
    public String getBssid(int networkIdBolt) {
        synchronized (ML) {
            if (ML.networkList == null) {
                return null;
            }

            BWifiNetwork nw = ML.networkList.get(networkIdBolt);
            if (nw == null) {
                return null;
            }

            return nw.getBssid();
        }
    }

    @NonNull
    BoltWifi.BConnectResult connect(int networkIdBolt, @Nullable String passphrase) {
        synchronized (ML) {
            if (ML.networkList == null) {
                logger.e("connect", networkIdBolt, "not scanning");
                return BoltWifi.BConnectResult.NOT_SCANNING;
            }

            // Refreshing before the lookup makes the saved flag and the Android id reflect the
            // platform's current configuration, not the last poll.
            ML.networkList.refresh();
            BWifiNetwork wifiNetwork = ML.networkList.get(networkIdBolt);
            if (wifiNetwork == null) {
                logger.e("connect networkIdBolt not found", networkIdBolt);
                return BoltWifi.BConnectResult.NOT_FOUND;
            }

            if (wifiNetwork.isSaved()) {
                logger.i("connect connecting to already saved nw, re-prioritizing");

                boolean found = false;

                List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks("connect");
                if (configuredNetworks == null) {
                    logger.e("connect getConfiguredNetworks returned null");
                    return BoltWifi.BConnectResult.FAILED;
                }

                for (WifiConfiguration i : configuredNetworks) {
                    if (i.networkId == wifiNetwork.getNetworkIdAndroid()) {
                        // Raises this network above all others; for example, existing priorities 2
                        // and 5 give 6.
                        i.priority = getMaxPriority() + 1;
                        mWifiManager.updateNetwork(i);
                        logger.i("connect network", wifiNetwork, "new priority", i.priority);
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    logger.e("connect networkIdBolt not found", networkIdBolt);
                    return BoltWifi.BConnectResult.FAILED;
                }
            } else {
                logger.i("connect connecting to new network");

                // With no configured networks getMaxPriority returns -1, so the first new network
                // gets priority 0.
                WifiConfiguration wifiCfg = BWifiUtils.createNewWifiCfg(wifiNetwork, passphrase, getMaxPriority() + 1);

                if (mWifiManager.addNetwork(wifiCfg) < 0) {
                    logger.e("connect", networkIdBolt, "addNetwork FAILED");
                    // A rejected add is reported to the peer as an auth error on this network.
                    wifiNetwork.setAuthError(true);
                    return BoltWifi.BConnectResult.FAILED;
                }

                logger.i("connect", networkIdBolt, "addNetwork OK");
            }

            // Reassociating after the save makes the platform act on the new priority or
            // configuration. Failures here are only logged, and the call still returns OK.
            boolean saveResult = saveConfiguration();
            logger.ie(saveResult, "connect saveConfiguration", okStr(saveResult));
            boolean reassociateResult = mWifiManager.reassociate();
            logger.ie(reassociateResult, "connect reassociate", okStr(reassociateResult));
            ML.networkList.refresh();

            return BoltWifi.BConnectResult.OK;
        }
    }

    /**
     * Locks both this object and ML. Unlike connect, no refresh or scanned entry is needed first:
     * the closing refresh picks the hidden network up from the saved configurations.
     */
    synchronized @NonNull
    BoltWifi.BConnectResult connectHidden(@NonNull String ssid, @NonNull String passphrase) {
        synchronized (ML) {
            if (ML.networkList == null) {
                logger.e("connectHidden", ssid, "not scanning");
                return BoltWifi.BConnectResult.NOT_SCANNING;
            }

            WifiConfiguration wifiCfg = BWifiUtils.createNewWifiCfg(ssid, passphrase);

            if (mWifiManager.addNetwork(wifiCfg) < 0) {
                logger.e("connectHidden", ssid, "addNetwork FAILED");
                return BoltWifi.BConnectResult.FAILED;
            }

            logger.i("connectHidden", ssid, "addNetwork OK priority");

            boolean saveResult = saveConfiguration();
            logger.ie(saveResult, "connectHidden saveConfiguration", okStr(saveResult));
            boolean reassociateResult = mWifiManager.reassociate();
            logger.ie(reassociateResult, "connectHidden reassociate", okStr(reassociateResult));
            ML.networkList.refresh();

            return BoltWifi.BConnectResult.OK;
        }
    }

    void enable(boolean set) {
        synchronized (ML) {
            // Calls that repeat the current state do nothing, so enabling twice keeps the existing
            // list and its ids.
            if (set && ML.networkList == null) {
                logger.i("enable true");
                ML.networkList = new BWifiNetworkList(mContext, mWifiManager);

            } else if (!set && ML.networkList != null) {
                logger.i("enable false");
                ML.networkList = null;
            }
        }
    }

    @NonNull
    BoltWifi.BForgetResult forget(int networkIdBolt) {
        synchronized (ML) {
            if (ML.networkList == null) {
                logger.e("forget", networkIdBolt, "not scanning");
                return BoltWifi.BForgetResult.NOT_SCANNING;
            }

            ML.networkList.refresh();
            BWifiNetwork wifiNetwork = ML.networkList.get(networkIdBolt);
            if (wifiNetwork == null) {
                logger.e("forget networkIdBolt not found", networkIdBolt);
                return BoltWifi.BForgetResult.NOT_FOUND;
            }

            int networkIdAndroid = wifiNetwork.getNetworkIdAndroid();
            // A scanned but unsaved network has Android id -1, so there is nothing to remove.
            if (networkIdAndroid < 0) {
                logger.e("forget networkIdAndroid not found", networkIdAndroid, wifiNetwork);
                return BoltWifi.BForgetResult.NOT_FOUND;
            }

            if (wifiNetwork.isConnected()) {
                boolean disconnectResult = mWifiManager.disconnect();
                logger.ie(disconnectResult, "forget disconnect", okStr(disconnectResult));
            }

            if (!mWifiManager.removeNetwork(networkIdAndroid)) {
                logger.e("forget removeNetwork FAILED");
                return BoltWifi.BForgetResult.FAILED;
            }

            logger.i("forget removeNetwork OK");

            boolean saveResult = saveConfiguration();
            logger.ie(saveResult, "forget saveConfiguration", okStr(saveResult));
            boolean reassociateResult = mWifiManager.reassociate();
            logger.ie(reassociateResult, "forget reassociate", okStr(reassociateResult));
            ML.networkList.refresh();

            // The notification is sent after the refresh, so the peer has already received the
            // updated saved flag.
            BWifiManager.Listener.notifyWifiForgotten(mContext, wifiNetwork.getSsid());
            return BoltWifi.BForgetResult.OK;
        }
    }

    /**
     * Reads the count stored by saveConfiguredNetworkCount, not the live platform list.
     */
    int getConfiguredNetworkCount() {
        return BACfgManager.get().getWifiNetworkCount();
    }

    @Nullable
    Collection<BWifiNetwork> getScanResults() {
        synchronized (ML) {
            return ML.networkList != null ? ML.networkList.getAll() : null;
        }
    }

    boolean isEnabled() {
        synchronized (ML) {
            return ML.networkList != null;
        }
    }

    void onAuthError(int networkIdAndroid) {
        // INVALID_NETWORK_ID is rejected before the platform is touched.
        if (networkIdAndroid == WifiConfiguration.INVALID_NETWORK_ID) {
            logger.e("onAuthError invalid networkIdAndroid", networkIdAndroid);
            return;
        }

        logger.w("onAuthError authError", networkIdAndroid);

        // These platform calls run outside the ML lock, so the configuration is removed even when
        // scanning is off. Only the flag update below needs the list.
        boolean disconnectResult = mWifiManager.disconnect();
        logger.ie(disconnectResult, "onAuthError disconnect", okStr(disconnectResult));
        boolean removeResult = mWifiManager.removeNetwork(networkIdAndroid);
        logger.ie(removeResult, "onAuthError disableNetwork", okStr(removeResult));
        boolean saveResult = saveConfiguration();
        logger.ie(saveResult, "onAuthError saveConfiguration", okStr(saveResult));
        boolean reassociateResult = mWifiManager.reassociate();
        logger.ie(reassociateResult, "onAuthError reassociate", okStr(reassociateResult));

        synchronized (ML) {
            if (ML.networkList == null) {
                logger.e("onAuthError not scanning");
                return;
            }

            BWifiNetwork wifiNetwork = ML.networkList.getByNetworkIdAndroid(networkIdAndroid);
            if (wifiNetwork == null) {
                logger.e("onAuthError scanned network not found", networkIdAndroid);
                return;
            }
            // Setting the flag marks the network changed, so the next refresh sends it with
            // authError set.
            wifiNetwork.setAuthError(true);
        }
    }

    void onPoll() {

        // This runs before the refresh and before the count is saved again, so it compares against
        // the count stored by an earlier poll or save.
        checkRemoveLeftOverNetworks();

        synchronized (ML) {
            if (ML.networkList != null)
                ML.networkList.refresh();
        }

        saveConfiguredNetworkCount();
    }

    private void checkRemoveLeftOverNetworks() {
        // Acts only when the stored count is zero; any configuration the platform still reports is
        // then removed.
        if (getConfiguredNetworkCount() != 0)
            return;

        List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks("checkRemoveLeftOverNetworks");
        if (configuredNetworks == null || configuredNetworks.size() <= 0)
            return;

        for (WifiConfiguration wifiCfg : configuredNetworks) {
            logger.w("checkRemoveLeftOverNetworks leftover Wifi network found", wifiCfg.SSID);
            boolean removeResult = mWifiManager.removeNetwork(wifiCfg.networkId);
            logger.ie(removeResult, "checkRemoveLeftOverNetworks removeNetwork", okStr(removeResult));
        }

        // Calls the proxy directly rather than the private saveConfiguration, so the count is not
        // updated here; onPoll records it afterwards.
        boolean saveResult = mWifiManager.saveConfiguration();
        logger.ie(saveResult, "checkRemoveLeftOverNetworks saveConfiguration", okStr(saveResult));
        boolean reassociateResult = mWifiManager.reassociate();
        logger.ie(reassociateResult, "checkRemoveLeftOverNetworks reassociate", okStr(reassociateResult));
    }

    private int getMaxPriority() {
        // Starting at -1 means a null or empty list yields -1, so the next priority handed out is
        // 0.
        int maxPriority = -1;
        List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks("getMaxPriority");
        if (configuredNetworks != null) {
            for (WifiConfiguration wifiCfg : configuredNetworks) {
                maxPriority = Math.max(maxPriority, wifiCfg.priority);
            }
        }
        return maxPriority;
    }

    private boolean saveConfiguration() {
        boolean saveResult = mWifiManager.saveConfiguration();
        logger.ie(saveResult, "saveConfiguration saveConfiguration", okStr(saveResult));
        // Every save through this wrapper records the platform's current count, which
        // checkRemoveLeftOverNetworks later compares against zero.
        saveConfiguredNetworkCount();
        return saveResult;
    }

    private void saveConfiguredNetworkCount() {
        List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks("saveConfiguredNetworkCount");
        // A null list leaves the stored count unchanged.
        if (configuredNetworks != null) {
            BACfgManager.get().setWifiNetworkCount(configuredNetworks.size());
        }
    }

    private static String okStr(boolean ok) {
        return ok ? "OK" : "FAIL";
    }
}
