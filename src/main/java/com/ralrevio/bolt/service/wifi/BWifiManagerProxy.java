/*
 * Serializes calls to the platform WifiManager through synchronized methods on one instance and
 * caches the configured-network list. Every method apart from the getters and createWifiLock marks
 * that cache dirty, so the next getConfiguredNetworks call queries the platform again. A wifi
 * state set with setWifiCachedState overrides the platform state for getWifiState,
 * getWifiStateCode and isWifiEnabled until it is cleared with null.
 */
package com.ralrevio.bolt.service.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;

import java.util.List;

/**
 * Wraps {@link WifiManager}, caching the configured networks and an optional wifi state
 * so they need not be queried each time.
 */
public class BWifiManagerProxy {

    @NonNull
    private static final Logger L = new Logger("BWifiManagerProxy");

    @NonNull
    private final WifiManager mWifiManager;

    /**
     * When non-null, returned in place of the platform wifi state; null means WifiManager is asked
     * on each call.
     */
    private Integer mWifiState;

    /**
     * Starts true so the first getConfiguredNetworks call always queries the platform.
     */
    private boolean mConfiguredNetworksDirty = true;

    private List<WifiConfiguration> mConfiguredNetworks;

    /**
     * Last value passed to setWifiEnabled, not the radio's real state; used only to sanity-check
     * the cached list.
     */
    private boolean mWifiEnabled = false;

    public BWifiManagerProxy(@NonNull Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    //
    // WifiManager
    //

    public synchronized int addNetwork(WifiConfiguration config) {
        L.d("addNetwork", config);
        mConfiguredNetworksDirty = true;
        return mWifiManager.addNetwork(config);
    }

    @NonNull
    public synchronized WifiManager.WifiLock createWifiLock(int lockType, String tag) {
        L.d("createWifiLock", lockType, tag);
        return mWifiManager.createWifiLock(lockType, tag);
    }

    public synchronized boolean disconnect() {
        L.d("disconnect");
        mConfiguredNetworksDirty = true;
        return mWifiManager.disconnect();
    }

    @Nullable
    public synchronized List<WifiConfiguration> getConfiguredNetworks(@NonNull String reason) {
        long nowMs = TimePeriod.upTimeMs();

        // Even with a clean cache, a mismatch between the last requested radio state and the
        // cached list forces a refetch; for example, after setWifiEnabled(true), a null list
        // fetched while the radio was starting is fetched again on every call until a list comes
        // back.
        if (!mConfiguredNetworksDirty) {
            if (mWifiEnabled && mConfiguredNetworks == null) {
                L.w("getConfiguredNetworks wifi enabled with no nws, force dirty");
                mConfiguredNetworksDirty = true;
            } else if (!mWifiEnabled && mConfiguredNetworks != null) {
                L.w("getConfiguredNetworks wifi disable with nws, force dirty");
                mConfiguredNetworksDirty = true;
            }
        }

        if (mConfiguredNetworksDirty) {
            mConfiguredNetworks = mWifiManager.getConfiguredNetworks();
            // Logs how many networks came back and how long the platform call took, measured from
            // nowMs.
            L.v("getConfiguredNetworks", reason, mConfiguredNetworks != null ? mConfiguredNetworks.size() : "null", "took", TimePeriod.upTimeElapsedMs(nowMs));
            mConfiguredNetworksDirty = false;
        }
        return mConfiguredNetworks;
    }

    @Nullable
    public synchronized WifiInfo getConnectionInfo() {
        return mWifiManager.getConnectionInfo();
    }

    @Nullable
    public synchronized List<ScanResult> getScanResults() {
        return mWifiManager.getScanResults();
    }

    public synchronized int getWifiState(@NonNull String reason) { return getWifiStateCode(reason); }

    public synchronized int getWifiStateCode(@NonNull String reason) {
        // A cached state short-circuits the platform query.
        if (mWifiState != null)
            return mWifiState;

        return mWifiManager.getWifiState();
    }

    public synchronized boolean isWifiEnabled(@NonNull String reason) {
        // Compares against WIFI_STATE_ENABLED, so an enabling state, or a cached state that is not
        // enabled, counts as not enabled.
        return getWifiStateCode(reason) == WifiManager.WIFI_STATE_ENABLED;
    }

    public synchronized boolean reassociate() {
        L.d("reassociate");
        mConfiguredNetworksDirty = true;
        return mWifiManager.reassociate();
    }

    public synchronized boolean reconnect() {
        L.d("reconnect");
        mConfiguredNetworksDirty = true;
        return mWifiManager.reconnect();
    }

    public synchronized boolean removeNetwork(int netId) {
        L.d("removeNetwork", netId);
        mConfiguredNetworksDirty = true;
        return mWifiManager.removeNetwork(netId);
    }

    public synchronized boolean saveConfiguration() {
        L.d("saveConfiguration");
        mConfiguredNetworksDirty = true;
        return mWifiManager.saveConfiguration();
    }

    public synchronized boolean setWifiEnabled(boolean enabled) {
        L.d("setWifiEnabled", enabled);
        mConfiguredNetworksDirty = true;
        mWifiEnabled = enabled;
        return mWifiManager.setWifiEnabled(enabled);
    }

    public synchronized boolean startScan() {
        L.d("startScan");
        mConfiguredNetworksDirty = true;
        // Also dirties the cache, so when scanning happens on every poll, each following
        // getConfiguredNetworks call queries the platform again.
        return mWifiManager.startScan();
    }

    public synchronized int updateNetwork(WifiConfiguration config) {
        L.d("updateNetwork", config);
        mConfiguredNetworksDirty = true;
        return mWifiManager.updateNetwork(config);
    }

    //
    // BWifiManagerProxy Proxy
    //

    /**
     * Sets a cached wifi state which is returned instead of querying {@link WifiManager};
     * null clears it.
     */
    synchronized void setWifiCachedState(@Nullable Integer wifiState) {
        L.d("setWifiCachedState", wifiState);
        // Dirties the network cache as well, so the list is read again under the new state.
        mConfiguredNetworksDirty = true;
        mWifiState = wifiState;
    }
}
