/*
 * Keeps wifi on, off, scanning or connected according to a set of timed wake locks that other
 * components register, and relays the results as local broadcasts. Callers register, refresh or
 * deregister wake locks, each stamped with uptime. The periodic refreshManager pass drops expired
 * locks, checks whether wifi is allowed at all (user preference, no live session, no sensor
 * discovery, or a test-mode lock), and hands a target state and scan flag to BWifiManagerSM and
 * BWifiScanMonitor. Both helpers share one BWifiManagerProxy. Supplicant events count completed
 * connections per BSSID in preferences, which decides whether an authentication error is passed to
 * the scan monitor. All wake-lock state sits in ML and is read and written only while holding its
 * monitor.
 */
package com.ralrevio.bolt.service.wifi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.intents.GlobalIntentListener;
import com.ralrevio.common.intents.WifiIntentListener;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.bolt.BoltWifi;
import com.ralrevio.support.intents.LocalIntentListener;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.stdsensors.StdDiscoveryManager;
import com.ralrevio.support.stdsensors.StdSensorManager;
import com.ralrevio.support.stdworkout.StdSessionManager;
import com.ralrevio.support.stdworkout.StdWorkoutId;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BWifiManager extends StdManager {
    
    @NonNull 
    private static final Logger logger = new Logger("BWifiManager");
    
    /**
     * Process-wide instance cached by get(); it holds the application's manager, not a short-lived
     * context.
     */
    @SuppressLint("StaticFieldLeak")
    private static BWifiManager sInstance;
    
    /**
     * The instance is fetched from StdApp.getManager on the first call and reused afterwards; the
     * method is synchronized so concurrent first calls agree on one instance.
     */
    public static synchronized @NonNull BWifiManager get() {
        if (sInstance == null)
            sInstance = StdApp.getManager(BWifiManager.class);
        return sInstance;
    }
    
    //-----------------------------------------------------------------------------------------------
    // Externally exposed APIs
    //-----------------------------------------------------------------------------------------------
    
    public boolean isUserAllowed() {
        // A registered TEST_MODE lock overrides the stored preference, so tests report wifi as
        // allowed even after DISALLOW.
        if (isRegistered(BWifiWakeLock.TEST_MODE))
            return true;
        
        // With no stored value the user is treated as allowing wifi.
        return mPrefs.getBoolean("allowed", true);
    }
    
    public void setUserAllowed(boolean allowed) {
        // Only an actual change is written and logged; repeating the current value does nothing.
        if (isUserAllowed() != allowed) {
            logger.i("setAllowed", allowed);
            mPrefs.edit().putBoolean("allowed", allowed).apply();
            
            // Turning the permission off drops every wake lock in BWifiWakeLock.VALUES, so nothing
            // keeps wifi on. The target state is not recomputed here; that follows on the next
            // refreshManager run.
            if (!allowed)
                for (BWifiWakeLock wakeLock : BWifiWakeLock.VALUES)
                    deregisterWakeLock(wakeLock);
        }
    }
    
    public int getConnectionState() {
        // Missing network info or a missing state both yield the fallback value 4 rather than an
        // exception; otherwise the platform state is translated by
        // WifiIntentListener.WifiConnectionState.
        final NetworkInfo networkInfo = mConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo == null) {
            logger.e("getConnectionState no networkInfo");
            return 4;
        }
        final NetworkInfo.State networkState = networkInfo.getState();
        if (networkState == null) {
            logger.e("getConnectionState no state");
            return 4;
        }
        return WifiIntentListener.WifiConnectionState.fromNetworkInfoState(networkState);
    }
    
    public boolean isConnected() {
        // Derived from getConnectionState, so the fallback value 4 is judged by
        // WifiConnectionState.connected like any other state.
        return WifiIntentListener.WifiConnectionState.connected(getConnectionState());
    }
    
    /**
     * debugSource is only handed through to the proxy to label the query.
     */
    public int getWifiState(@NonNull String debugSource) {
        return mWifiManager.getWifiState(debugSource);
    }

    public boolean isWifiEnabled(@NonNull String debugSource) {
        return WifiIntentListener.WifiState.enabled(getWifiState(debugSource));
    }

    public boolean isScanning() {
        // Reports whether the scan monitor is enabled, which refreshManager sets from the presence
        // of a scan-type wake lock.
        return mBWifiScanMonitor.isEnabled();
    }
        
    public int getActualState(@NonNull String debugSource) {
        // The state machine's observed state, which differs from the target state refreshManager
        // requests until the platform catches up.
        return mBWifiManagerSM.getActualState(debugSource);
    }
    
    public int getCurrentSignalLevel() {
        // The RSSI is mapped to 255 levels with WifiManager.calculateSignalLevel, giving 0 to 254;
        // with no connection info the result is 0.
        final WifiInfo connectionInfo = mWifiManager.getConnectionInfo();
        if (connectionInfo != null) {
            final int rssi = connectionInfo.getRssi();
            return WifiManager.calculateSignalLevel(rssi, 255);
        }
        return 0;
    }
    
    public int getCurrentIPAddress() {
        return mWifiManager.getConnectionInfo().getIpAddress();
    }
    
    @Nullable
    public String getCurrentSsid() {
        // The SSID comes back quoted from the platform; quotes are stripped, and the values "0x"
        // and "<unknown ssid>" are treated as no SSID and return null.
        final WifiInfo connectionInfo = mWifiManager.getConnectionInfo();
        if (connectionInfo == null) {
            return null;
        }
        final String ssid = connectionInfo.getSSID();
        if (ssid == null) {
            return null;
        }
        final String unquotedSsid = BWifiUtils.removeQuotes(ssid);
        if (unquotedSsid.equals("0x") || unquotedSsid.equals("<unknown ssid>")) {
            logger.e("getCurrentSsid invalid", unquotedSsid);
            return null;
        }
        return unquotedSsid;
    }
    

    
    @Nullable
    public Collection<BWifiNetwork> getScanResults() {
        return mBWifiScanMonitor.getScanResults();
    }
    
    public boolean hasConfiguredNetworks() {
        // True only when the scan monitor counts at least one saved network; registerWakeLock uses
        // the same count to refuse non-scan locks.
        return mBWifiScanMonitor.getConfiguredNetworkCount() > 0;
    }

    public boolean hasWakeLock(@NonNull BWifiWakeLock wakeLock) {
        // Takes ML so the check sees a consistent map while refreshManager may be removing expired
        // entries.
        synchronized (ML) {
            return ML.wakeLocks.containsKey(wakeLock);
        }
    }

    @NonNull
    public BoltWifi.BConnectResult connect(int networkId, @Nullable String password) {
        logger.i("connect", networkId);
        // Refreshing the scan lock keeps scanning alive while the user works with networks; if no
        // scan lock is registered, refreshWakeLock only logs an error and nothing is registered.
        refreshWakeLock(BWifiWakeLock.WIFI_SCAN);
        return mBWifiScanMonitor.connect(networkId, password);
    }

    @NonNull
    public BoltWifi.BForgetResult forget(int networkId) {
        logger.i("forget", networkId);
        refreshWakeLock(BWifiWakeLock.WIFI_SCAN);
        
        // The completed-connection counter for the network's BSSID is reset to 0, so an
        // authentication error after the network is added again counts as a first failure and
        // reaches mBWifiScanMonitor.onAuthError. If the BSSID is unknown the counter is left
        // alone, but the forget still goes ahead.
        final String bssid = mBWifiScanMonitor.getBssid(networkId);
        if (bssid != null) {
            final String prefsKey = getCompletedConnectionsKey(bssid);
            mPrefs.edit().putInt(prefsKey, 0).apply(); // clear the completed connection count
        } else {
            logger.e("forget bssid not found");
        }
        return mBWifiScanMonitor.forget(networkId);
    }
    
    @NonNull
    public BoltWifi.BConnectResult connectHidden(@NonNull String ssid, @NonNull String password) {
        logger.i("connectHidden", ssid);
        // Same scan-lock refresh as connect, so scanning does not lapse during a hidden-network
        // connect.
        refreshWakeLock(BWifiWakeLock.WIFI_SCAN);
        return mBWifiScanMonitor.connectHidden(ssid, password);
    }
    
    /**
     * Used by INTERNAL components to have Wifi enabled.
     * Returns 0 if not allowed, 3 if there are no saved networks (non-scan wake locks only),
     * otherwise 1 if already connected, else 2.
     */
    public @NonNull int registerWakeLock(@NonNull BWifiWakeLock wakeLock) {
        // TEST_MODE is the only lock that skips the isAllowed check, so tests can register it
        // during a live session or while the user has disallowed wifi.
        if (wakeLock != BWifiWakeLock.TEST_MODE && !isAllowed()) {
                           // isAllowed can be changed via the ALLOW/DISALLOW test actions
            logger.w("registerWakeLock", wakeLock, "not allowed");
            return 0;
        }
        // Scan-type locks may be registered with no saved networks, since scanning is how networks
        // are found; other locks would hold wifi on with nothing to join.
        if (!wakeLock.isScan() && mBWifiScanMonitor.getConfiguredNetworkCount() == 0) {
            logger.w("registerWakeLock", wakeLock, "no saved networks");
            return 3;
        }
        logger.i("registerWakeLock", wakeLock);
        synchronized (ML) {
            // Registering an existing lock again just replaces its timestamp, which has the same
            // effect as refreshWakeLock. The lock only affects wifi when refreshManager next runs.
            ML.wakeLocks.put(wakeLock, TimePeriod.upTimeMs());
        }
        return isConnected() ? 1 : 2;
    }

    /**
     * Refreshes the timestamp of a registered wake lock so that it does not expire.
     * 
     * @return always true
     */
    public boolean refreshWakeLock(@NonNull BWifiWakeLock wakeLock) {
        // Unknown locks are not added here; only registerWakeLock creates entries.
        synchronized (ML) {
            if (ML.wakeLocks.containsKey(wakeLock)) {
                logger.d("refreshWakeLock", wakeLock);
                ML.wakeLocks.put(wakeLock, TimePeriod.upTimeMs());
            } else {
                logger.e("refreshWakeLock", wakeLock, "not found"); 
            }
            return true;
        }
    }

    /**
     * @return true if at least one wake lock is registered.
     */
    public boolean preventsAutoOff() {
        // Any registered lock counts, including scan-only and test locks, even while isAllowed is
        // false.
        synchronized (ML) {
            return !ML.wakeLocks.isEmpty();
        }
    }
    
    public void deregisterWakeLock(@NonNull BWifiWakeLock wakeLock) {
        synchronized (ML) {
            // Removing a lock that is not present is silently ignored. This is also called from
            // refreshManager while it holds ML; Java monitors are reentrant, so this does not
            // deadlock.
            if (ML.wakeLocks.containsKey(wakeLock)) {
                logger.i("deregisterWakeLock", wakeLock);
                ML.wakeLocks.remove(wakeLock);
            }
        }
    }

    //-----------------------------------------------------------------------------------------------
    //
    //-----------------------------------------------------------------------------------------------

    @NonNull private final BWifiManagerProxy mWifiManager;
    /**
     * Obtained once in the constructor and shared with BWifiManagerSM.
     */
    @NonNull private final ConnectivityManager mConnManager;
    /**
     * Private preferences file holding the user permission flag and the per-BSSID
     * completed-connection counters.
     */
    @NonNull private final SharedPreferences mPrefs;
    /**
     * Receives the target state and scan flag from refreshManager and reports the actual state
     * back.
     */
    @NonNull private final BWifiManagerSM mBWifiManagerSM;
    /**
     * Owns scan results, saved-network lookups and the connect/forget operations; it shares
     * mWifiManager with the state machine.
     */
    @NonNull private final BWifiScanMonitor mBWifiScanMonitor;

    public BWifiManager(@NonNull Context context) {
        super(context);
        // Both helpers below wrap this single proxy instance, so the cached wifi state set in
        // onWifiStateChanged is seen by all of them.
        mWifiManager = new BWifiManagerProxy(context);
        mConnManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mPrefs = context.getSharedPreferences("BWifiManager", Context.MODE_PRIVATE);

        mBWifiManagerSM = new BWifiManagerSM(mWifiManager, mConnManager);
        mBWifiScanMonitor = new BWifiScanMonitor(context, mWifiManager);
    }

    /**
     * Fields that must only be touched while synchronized on ML.
     */
    private static class MustLock {
        
        /**
         * Maps each registered lock to the uptime in milliseconds of its registration or last
         * refresh; refreshManager measures expiry from this value.
         */
        @NonNull final Map<BWifiWakeLock, Long> wakeLocks = new HashMap<>();
        
        /**
         * Last actual state broadcast by refreshManager. It starts at 0, so an actual state of 0
         * on the first pass sends no broadcast, while any other value does.
         */
        int lastState = 0;
    }

    /** Синхронизация доступа к полям. */
    private final @NonNull MustLock ML = new MustLock();

    /**
     * Each background poll re-evaluates wake locks and wifi state; the full state dump is logged
     * only when pollCount is a multiple of 24, for example 0, 24 and 48.
     */
    @Override
    public void onPollBg(long pollCount) {
        refreshManager();
        if (pollCount % 24 == 0) {
            logList();
        }
    }

    @Override
    protected void onStart() {
        // All four listeners are started before the first scan request, so its results and any
        // resulting state changes are not missed.
        logger.i("onStart");
        final Context context = getContext();
        mWifiIntentListener.start(context);
        mTestReceiver.start(context);
        mSessionManagerListener.start(context);
        mDiscoveryManagerListener.start(context);
        
        // The outcome of the initial scan request is only logged; a failure does not stop the
        // manager from starting.
        final boolean startScan = mWifiManager.startScan();
        logger.ie(startScan, "start startScan", startScan);
    }

    @Override
    protected void onStop() {
        // Stops the same four listeners that onStart started. Wake locks stay in ML and are
        // evaluated again on the next poll.
        logger.i("onStop");
        mWifiIntentListener.stop();
        mTestReceiver.stop();
        mSessionManagerListener.stop();
        mDiscoveryManagerListener.stop();
    }
    
    /**
     * Wifi is allowed when a TEST_MODE lock is registered, or when the user permits it and there
     * is no live session and no sensor discovery running. A true user preference is still denied
     * during a workout or a discovery.
     */
    private boolean isAllowed() {
        if (isRegistered(BWifiWakeLock.TEST_MODE))
            return true;
        
        final StdSessionManager sessionManager = StdSessionManager.get();
        final StdDiscoveryManager discoveryManager = StdDiscoveryManager.get();
        return isUserAllowed() &&
                !sessionManager.isLive() && 
                !discoveryManager.isDiscovering();
    }
    
    private boolean isRegistered(@NonNull BWifiWakeLock wakeLock) {
        // Same result as ML.wakeLocks.containsKey, done by comparing each key by identity while ML
        // is held.
        synchronized (ML) {
            for (BWifiWakeLock bWifiWakeLock : ML.wakeLocks.keySet()) {
                if (bWifiWakeLock == wakeLock)
                    return true;
            }
            return false;
        }
    }
    
    private void logList() {
        // The whole dump runs under ML so the listed locks match the reported flags; the nested
        // calls that lock ML again are reentrant.
        synchronized (ML) {
            final boolean userAllowed = isUserAllowed();
            final boolean allowed = isAllowed();
            final List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks("logList");
            
            // A null list and an empty list are both reported as no configured networks.
            final boolean hasConfiguredNetworks = (configuredNetworks != null && !configuredNetworks.isEmpty());
            final boolean hasWakeLocks = !ML.wakeLocks.isEmpty();
    
            logger.d("======== STATE ========");
            logger.d("Allowed: \t   ", allowed);
            logger.d("User Allowed: ", userAllowed);
            logger.d("HasCfgNws:    ", hasConfiguredNetworks);
            logger.d("HasWakeLocks: ", hasWakeLocks);
            logger.d("State:        ", mBWifiManagerSM.getActualState("logList"));
             
            logger.d("======== Configured Networks ========");
            if (configuredNetworks != null)
                for (WifiConfiguration network : configuredNetworks)
                    logger.d("networkIdAndroid=" + network.networkId, 
                                "pri=" + network.priority, 
                                network.SSID, 
                                BWifiUtils.getWifiConfigurationStatus(network.status), 
                                network.BSSID);
    
            logger.d("========  Connection Info ========");
            final WifiInfo connectedNetwork = mWifiManager.getConnectionInfo();
            if (connectedNetwork != null) {
                // The supplicant state is converted to a NetworkInfo.DetailedState only for the
                // log line; a negative network id means no active network, so nothing is printed
                // then.
                final NetworkInfo.DetailedState detailedState = WifiInfo.getDetailedStateOf(connectedNetwork.getSupplicantState());
                if (connectedNetwork.getNetworkId() >= 0) {
                    logger.d("networkIdAndroid=" + connectedNetwork.getNetworkId(), 
                                connectedNetwork.getSSID(), 
                                connectedNetwork.getBSSID(), 
                                detailedState.name());
                }
            }
            
            logger.d("========  Scan Results ========");
            final Collection<BWifiNetwork> scanResults = mBWifiScanMonitor.getScanResults();
            // Scan results may be null before any scan has finished, in which case the section
            // stays empty.
            if (scanResults != null)
                for (BWifiNetwork scanResult : scanResults)
                    logger.d(scanResult);
    
            logger.d("======== Wake Locks ========");
            
            for (BWifiWakeLock bWifiWakeLock : ML.wakeLocks.keySet()) {
                logger.d(bWifiWakeLock);
            }
    
            logger.d("==================================");
        }
    }
    
    private void refreshManager() {
        // One pass runs in a fixed order under ML: remove expired locks, decide the target, push
        // the scan flag and target to the helpers, broadcast any new actual state, then let the
        // helpers poll.
        synchronized (ML) {
            final Array<BWifiWakeLock> expiredWakeLocks = new Array<BWifiWakeLock>();
            
            // Expired locks are only collected during the iteration and removed afterwards,
            // because removing entries from the map while iterating it would throw
            // ConcurrentModificationException.
            for (Map.Entry<BWifiWakeLock, Long> entry : ML.wakeLocks.entrySet()) {
                final BWifiWakeLock wakeLock  = entry.getKey();
                final Long          timestamp = entry.getValue();
                final Long          maxAgeMs  = wakeLock.getMaxAgeMs();
                
                // A lock whose getMaxAgeMs is null never expires; otherwise it expires once
                // TimePeriod.upTimeHasElapsed reports maxAgeMs passed since its stored timestamp.
                if (maxAgeMs != null && TimePeriod.upTimeHasElapsed(timestamp, maxAgeMs)) {
                    // This wakeLock has expired
                    expiredWakeLocks.add(wakeLock);
                }
            }

            final Context context = getContext();
            // Each expired lock is removed and announced before the target is chosen, so when the
            // last lock expires wifi is turned off in this same pass.
            for (BWifiWakeLock expiredWakeLock : expiredWakeLocks) {
                logger.i("onPoll wakeLock expired", expiredWakeLock);
                deregisterWakeLock(expiredWakeLock);
                Listener.notifyWakeLockExpired(context, expiredWakeLock);
            }

            final BWifiManagerSM.TargetState targetState;
            boolean enableScan;
            
            // When allowed, wifi is kept enabled and connected while any lock remains, and
            // scanning runs only if at least one lock reports isScan. With no locks, wifi is
            // disabled.
            if (isAllowed()) {
                enableScan = false;
                for (BWifiWakeLock wakeLock : ML.wakeLocks.keySet()) {
                    if (wakeLock.isScan()) {
                        enableScan = true;
                        break;
                    }
                }
                
                if (!ML.wakeLocks.isEmpty()) {
                    targetState = BWifiManagerSM.TargetState.ENABLED_CONNECTED;
                } else {
                    targetState = BWifiManagerSM.TargetState.DISABLED;
                }
            } else {
                // Application is disabling wifi
                //
                enableScan = false;
                targetState = BWifiManagerSM.TargetState.DISABLED;
            }
            
            // Sensor connections are permitted only while the wifi target is DISABLED and blocked
            // whenever wifi is being held on.
            if (targetState == BWifiManagerSM.TargetState.DISABLED) {
                StdSensorManager.get().setConnectingAllowed(true); 
            } else {
                StdSensorManager.get().setConnectingAllowed(false); 
            }
            
            // Both the state machine and the scan monitor are given the same scan flag, so they
            // stay in step.
            mBWifiManagerSM.enableScan(enableScan);
            mBWifiScanMonitor.enable(enableScan);

            // The target is set after the scan flags, so the actual state read next already
            // reflects this pass's decisions.
            mBWifiManagerSM.setTargetState(targetState);
            
            final int actualState = mBWifiManagerSM.getActualState("BWifiManager-refreshManager");

            // Only notify on a NEW connection state
            if (ML.lastState != actualState) {
                // Example: lastState 3 and actualState 2 sends one state broadcast, then a
                // connected broadcast for every lock still held; a later pass that also reads 2
                // sends nothing.
                Listener.notifyWifiConnectionStateChanged(context, actualState);
                
                // Now we are connected, reannounce the current wakelocks
                if (actualState == 2) {
                    for (BWifiWakeLock wakeLock : ML.wakeLocks.keySet())
                        Listener.notifyWakeLockConnected(context, wakeLock);
                }
                ML.lastState = actualState;
            }
            
            // The helpers poll last, after seeing the final scan flag and target for this pass.
            mBWifiManagerSM.onPoll();
            mBWifiScanMonitor.onPoll();
        }
    }
    
    private final @NonNull StdSessionManager.Listener mSessionManagerListener = new StdSessionManager.Listener() {

        @Override
        protected void onSessionEvent(@NonNull StdWorkoutId stdWorkoutId, @NonNull StdSessionManager.Event event, @Nullable String intentTag) {
            // Only session starts trigger a refresh; a live session makes isAllowed false, so the
            // pass sets the target to DISABLED and turns scanning off.
            if (event == StdSessionManager.Event.START) {
                logger.d("<< StdSessionManager onSessionEvent", stdWorkoutId, event);
                refreshManager(); // likely to immediately disable scan
            }
        }
    };
    
    private final @NonNull StdDiscoveryManager.Listener mDiscoveryManagerListener = new StdDiscoveryManager.Listener() {
        @Override
        protected void onDiscoveryStateChanged(boolean isDiscovering) {
            logger.i("<< StdDiscoveryManager onDiscoveryStateChanged isDiscovering=" + isDiscovering);
            refreshManager();
        }
    };

    private final @NonNull GlobalIntentListener mTestReceiver = new GlobalIntentListener() {

        // Actions accepted by this receiver are the prefix plus a command name; each maps directly
        // onto one public method or proxy call.
        static final String PREFIX = "com.ralrevio.bolt.service.BWifiManager.";
        static final String ALLOW = PREFIX + "ALLOW";
        static final String DISALLOW = PREFIX + "DISALLOW";
        static final String STARTSCAN = PREFIX + "STARTSCAN";
        static final String STOPSCAN = PREFIX + "STOPSCAN";
        static final String LIST = PREFIX + "LIST";
        static final String CONNECT = PREFIX + "CONNECT";
        static final String FORGET = PREFIX + "FORGET";
        static final String RECONNECT = PREFIX + "RECONNECT";
        static final String REASSOC = PREFIX + "REASSOC";
        static final String REG = PREFIX + "REG";
        static final String DEREG = PREFIX + "DEREG";
        static final String DEBUG_PROXY = PREFIX + "DEBUG_PROXY";
        static final String CONNECT_HIDDEN = PREFIX + "CONNECT_HIDDEN";
        static final String SWITCH_TO = PREFIX + "SWITCH_TO";

        @Override
        protected void onReceive(@NonNull String action, @NonNull Intent intent) {
            logger.w("onReceive", action);
            // A command sent with no id extra uses network id -1.
            switch (action) {
                case ALLOW:
                    setUserAllowed(true);
                    break;
                case DISALLOW:
                    setUserAllowed(false);
                    break;
                case STARTSCAN:
                    registerWakeLock(BWifiWakeLock.WIFI_SCAN);
                    break;
                case STOPSCAN:
                    deregisterWakeLock(BWifiWakeLock.WIFI_SCAN);
                    break;
                case LIST:
                    logList();
                    break;
                case FORGET:{
                    int networkId = intent.getIntExtra("id", -1);
                    forget(networkId);
                    break;
                }
                case CONNECT:{
                    int networkId = intent.getIntExtra("id", -1);
                    String sPassword = intent.getStringExtra("password");
                    // An empty password extra is passed to connect as null, the same as no
                    // password.
                    String password = (sPassword == null || sPassword.isEmpty()) ? null : sPassword;
                    connect(networkId, password);
                    break;
                }
                case RECONNECT:
                    // Reconnect and reassociate go straight to the proxy; the result is only
                    // logged and no wake lock is touched.
                    final boolean reconnect = mWifiManager.reconnect();
                    logger.w("onReceive reconnect", reconnect ? "OK" : "FAILED");
                    break;
                case REASSOC:
                    final boolean reassociate = mWifiManager.reassociate();
                    logger.w("onReceive reassociate", reassociate ? "OK" : "FAILED");
                    break;
                case REG:
                    // REG and DEREG use TEST_LOCK, which, unlike TEST_MODE, is still subject to
                    // the isAllowed check in registerWakeLock.
                    registerWakeLock(BWifiWakeLock.TEST_LOCK);
                    break;
                case DEREG:
                    deregisterWakeLock(BWifiWakeLock.TEST_LOCK);
                    break;
                case DEBUG_PROXY:
                    final String proxy = intent.getStringExtra("proxy");
                    if (proxy != null)
                        setHttpProxy(proxy);
                    break;
                case CONNECT_HIDDEN:
                    final String ssid = intent.getStringExtra("ssid");
                    final String pass = intent.getStringExtra("password");
                    // A hidden connect needs both ssid and password extras; if either is missing
                    // the command is logged and dropped.
                    if (ssid == null || pass == null) {
                        logger.e("onReceive", action, "invalid args");
                        return;
                    }
                    connectHidden(ssid, pass);
                    break;
                case SWITCH_TO:
                    int networkId = intent.getIntExtra("id", -1);
                    // SWITCH_TO is a CONNECT with no password.
                    connect(networkId, null);
                    break;
            }
        }

        @Override
        protected void populateFilter(@NonNull IntentFilter filter) {
            // Every action handled in onReceive must be added here, or the receiver never sees it.
            filter.addAction(ALLOW);
            filter.addAction(DISALLOW);
            filter.addAction(STARTSCAN);
            filter.addAction(STOPSCAN);
            filter.addAction(LIST);
            filter.addAction(CONNECT);
            filter.addAction(FORGET);
            filter.addAction(RECONNECT);
            filter.addAction(REASSOC);
            filter.addAction(REG);
            filter.addAction(DEREG);
            filter.addAction(DEBUG_PROXY);
            filter.addAction(CONNECT_HIDDEN);
            filter.addAction(SWITCH_TO);
        }
    };

    private void setHttpProxy(String proxy) {
        logger.d("setHttpProxy: " + proxy);

        String host = null, port = null;
        if(proxy != null) {
            String [] splitDom = proxy.split(":");
            if(splitDom.length == 2) {
                host = splitDom[0];
                port = splitDom[1];
            }
        }

        if(host != null && port != null) {
            // These are JVM system properties, so the setting applies to the whole process and not
            // only to wifi code.
            System.setProperty("http.proxyHost", host);
            System.setProperty("http.proxyPort", port);
            System.setProperty("https.proxyHost", host);
            System.setProperty("https.proxyPort", port);
            
            System.setProperty("http.nonProxyHosts", "bla.bla.com");
            System.setProperty("https.nonProxyHosts", "bla.bla.com");

        } else {
            // Without a valid host and port, any previously set proxy is removed for both HTTP and
            // HTTPS.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            
            System.setProperty("http.nonProxyHosts", "foo.boo.com");
            System.setProperty("https.nonProxyHosts", "foo.boo.com");
        }
    }

    //-----------------------------------------------------------------------------------------------
    //
    //-----------------------------------------------------------------------------------------------
    
    private final @NonNull WifiIntentListener mWifiIntentListener = new WifiIntentListener() {

        // The last active network's id, SSID and BSSID, kept so that events after a disconnect
        // (network id -1) are still counted and reported against that network.
        int lastNetworkId;
        String lastSsid;
        // Starts empty, so events before any network has been seen use the counter key derived
        // from an empty BSSID.
        @NonNull String lastBssid = "";

        @Override
        protected void onSupplicantStateChanged(@NonNull SupplicantState newState, @NonNull SupplicantState previousState, boolean authError) {
            // The broadcast callback only posts the work; connection lookups, preference writes
            // and the scan monitor call run in onSupplicantStateChangedBg.
            StdApp.post(new Runnable() {
                @Override public void run() {
                    onSupplicantStateChangedBg(newState, previousState, authError);
                }
            });
        }

        private void onSupplicantStateChangedBg(SupplicantState newState, SupplicantState previousState, boolean authError) {
            final WifiInfo connectionInfo = mWifiManager.getConnectionInfo();
            if (connectionInfo != null) {
                int networkId = connectionInfo.getNetworkId(); // Will be -1 if no current network is active.
                // Only an active network (id not -1) replaces the remembered values; a missing
                // BSSID is stored as an empty string so the counter key can still be built.
                if (networkId != -1) {
                    lastNetworkId = networkId;
                    lastSsid = BWifiUtils.removeQuotes(connectionInfo.getSSID());
                    final String bssid = connectionInfo.getBSSID(); // Will return null if there is no network connection, or the bssid could not be retrieved
                    lastBssid = bssid != null ? bssid : "";
                }
            }

            final String key = getCompletedConnectionsKey(lastBssid);
            int completedCount = mPrefs.getInt(key, 0);

            // Each transition into COMPLETED adds one successful connection for the remembered
            // BSSID and persists it.
            if (newState == SupplicantState.COMPLETED) {
                completedCount++;
                mPrefs.edit().putInt(key, completedCount).apply();
            }
            
            logger.de(!authError, 
                    "<< WifiIntentListener onSupplicantStateChangedBg", 
                    lastSsid, 
                    lastBssid, 
                    previousState, 
                    "to", 
                    newState, 
                    "authError=" + authError, 
                    "completedConnections=" + completedCount);
            
            if (authError) {
                // An authentication error is passed to the scan monitor only for a BSSID that has
                // never completed a connection. Example: a count of 3 means the network worked
                // before, so the error is only logged.
                if (completedCount == 0) {
                    mBWifiScanMonitor.onAuthError(lastNetworkId);
                } else {
                    // Not penalizing a bssid that has completed connections before
                    logger.e("onSupplicantStateChanged unexpected authError", completedCount);
                }
            }
        }

        @Override
        protected void onWifiStateChanged(int newState, int previousState) {
            logger.d("<< WifiIntentListener onWifiStateChanged", WifiState.toString(previousState), "to", WifiState.toString(newState));
            // Pushes the new platform wifi state into the shared proxy's cache.
            mWifiManager.setWifiCachedState(newState);
        }
        
        @Override
        protected void onWifiConnectionStateChanged(int newState, int previousState) {
            // Connection-state changes are only logged here; the broadcasts to listeners come from
            // refreshManager.
            logger.d("<< WifiIntentListener onWifiConnectionStateChanged", lastSsid, previousState, "to", newState);
        }
    };
    
    //-----------------------------------------------------------------------------------------------
    // BWifiManager.Listener
    //-----------------------------------------------------------------------------------------------
    
    public static class Listener extends LocalIntentListener {
        
        /**
         * Subclasses override the empty hooks below; onReceive and populateFilter are final so
         * routing by action cannot change. All sends are local broadcasts.
         */
        private static final String PREFIX = "com.ralrevio.bolt.service.BWifiManager.Listener.";
        
        private static final String STATE_CHANGED = PREFIX + "STATE_CHANGED";
        private static final String CONN_STATE_CHANGED  = PREFIX + "CONN_STATE_CHANGED`";
        private static final String SCAN_RESULT = PREFIX + "SCAN_RESULT";
        private static final String WAKELOCK_CONNECTED = PREFIX + "WAKELOCK_CONNECTED";
        private static final String WAKELOCK_EXPIRED = PREFIX + "WAKELOCK_EXPIRED";
        private static final String WIFI_FORGOTTEN = PREFIX + "WIFI_FORGOTTEN";
        
        static void notifyWifiForgotten(@NonNull Context context, @NonNull String ssid) {
            final Intent intent = new Intent(WIFI_FORGOTTEN);
            intent.putExtra("ssid", ssid);
            sendLocalBroadcast(context, intent);
        }
        
        /**
         * Both byte arrays are sent unchanged; the receiver drops the event if either one is
         * missing.
         */
        static void notifyScanResult(@NonNull Context context, @NonNull byte[] dataPacket, @NonNull byte[] namePacket) {
            final Intent intent = new Intent(SCAN_RESULT);
            intent.putExtra("dataPacket", dataPacket);
            intent.putExtra("namePacket", namePacket);
            sendLocalBroadcast(context, intent);
        }
        
        static void notifyWifiConnectionStateChanged(@NonNull Context context, int androidWifiState) {
            
            final int connectionState;
            // Actual states map as follows: 2 to 2, 3 to 1, 5 to 3; 0, 1, 4, 6 and 7 to 0;
            // anything else to 4. Example: state 9 gives 4, which onReceive then drops, so only
            // onWifiStateChanged(9) reaches listeners.
            switch (androidWifiState) {
            case 0:
            case 1:
            case 4:
            case 6:
            case 7:
                connectionState = 0; 
                break;
            case 2: 
                connectionState = 2; 
                break;
            case 3: 
                connectionState = 1; 
                break;
            case 5: 
                connectionState = 3; 
                break;
            default:
                connectionState = 4; 
                break;
            }
            
            // Two broadcasts are sent per change, the mapped connection state first and then the
            // raw state under STATE_CHANGED.
            final Intent intent1 = new Intent(CONN_STATE_CHANGED);
            intent1.putExtra("connState", connectionState);
            sendLocalBroadcast(context, intent1);
            
            // The Android state is sent after the connection state
            final Intent intent2 = new Intent(STATE_CHANGED);
            intent2.putExtra("state", androidWifiState);
            sendLocalBroadcast(context, intent2);
        }
        
        static void notifyWakeLockConnected(@NonNull Context context, @NonNull BWifiWakeLock wakeLock) {
            final Intent intent = new Intent(WAKELOCK_CONNECTED);
            intent.putExtra("wakeLock", wakeLock);
            sendLocalBroadcast(context, intent);
        }
        
        static void notifyWakeLockExpired(@NonNull Context context, @NonNull BWifiWakeLock wakeLock) {
            final Intent intent = new Intent(WAKELOCK_EXPIRED);
            intent.putExtra("wakeLock", wakeLock);
            sendLocalBroadcast(context, intent);
        }
        
        @Override
        protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
            switch (action) {
                case STATE_CHANGED: {
                    // A missing extra reads as -1 and is ignored. State 2 also fires
                    // onWifiConnected after onWifiStateChanged.
                    int state = intent.getIntExtra("state", -1);
                    if (state != -1) {
                        onWifiStateChanged(state);
                        if (state == 2) {
                            onWifiConnected();
                        }
                    }
                    break;
                }
                case CONN_STATE_CHANGED: {
                    // A missing extra reads as 4, which is also the mapping's fallback value, so
                    // that value never reaches onWifiConnectionStateChanged.
                    int connectionState = intent.getIntExtra("connState", 4);
                    if (connectionState != 4) {
                        onWifiConnectionStateChanged(connectionState);
                    }
                    break;
                }
                case WAKELOCK_EXPIRED: {
                    // The lock travels as a serializable extra; a missing or null extra is
                    // ignored.
                    BWifiWakeLock bWifiWakeLock = (BWifiWakeLock) intent.getSerializableExtra("wakeLock");
                    if (bWifiWakeLock != null) {
                        onWifiWakeLockExpired(bWifiWakeLock);
                    }
                    break;
                }
                case WAKELOCK_CONNECTED: {
                    BWifiWakeLock bWifiWakeLock = (BWifiWakeLock) intent.getSerializableExtra("wakeLock");
                    if (bWifiWakeLock != null) {
                        onWifiWakeLockConnected(bWifiWakeLock);
                    }
                    break;
                }
                case SCAN_RESULT: {
                    byte[] dataPacket = intent.getByteArrayExtra("dataPacket");
                    byte[] namePacket = intent.getByteArrayExtra("namePacket");
                    if (dataPacket != null && namePacket != null) {
                        onScanResult(dataPacket, namePacket);
                    }
                    break;
                }
                case WIFI_FORGOTTEN: {
                    String ssid = intent.getStringExtra("ssid");
                    if (ssid != null) {
                        onWifiForgotten(ssid);
                    }
                    break;
                }
            }
        }

        @Override
        protected final void populateFilter(@NonNull IntentFilter filter) {
            // The filter lists exactly the six actions the notify methods send.
            filter.addAction(SCAN_RESULT);
            filter.addAction(CONN_STATE_CHANGED);
            filter.addAction(STATE_CHANGED);
            filter.addAction(WAKELOCK_EXPIRED);
            filter.addAction(WAKELOCK_CONNECTED);
            filter.addAction(WIFI_FORGOTTEN);
        }

        protected void onWifiStateChanged(int state) {}
        
        protected void onWifiConnected() {}
        
        protected void onWifiConnectionStateChanged(int connectionState) {}
        
        protected void onWifiWakeLockExpired(@NonNull BWifiWakeLock wakeLock) {}

        protected void onWifiWakeLockConnected(@NonNull BWifiWakeLock wakeLock) {}

        protected void onScanResult(@NonNull byte[] dataPacket, @NonNull byte[] namePacket) {}
        
        protected void onWifiForgotten(@NonNull String ssid) {}
    }
    
    //-----------------------------------------------------------------------------------------------
    //
    //-----------------------------------------------------------------------------------------------

    @NonNull
    private static String getCompletedConnectionsKey(@NonNull String bssid) {
        // Builds the preference key for a BSSID's completed-connection counter, for example
        // "X-completedCount" for BSSID X; forget and the supplicant handler must use this same
        // key.
        return bssid + "-completedCount";
    }

}
