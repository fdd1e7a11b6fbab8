/*
 * Turns seven Wi-Fi system broadcasts into typed callbacks for subclasses to override.
 * populateFilter registers the actions, and the final onReceive switches on the action, reads the
 * extras and calls the matching protected hook; every default hook does nothing. Network
 * connection state and supplicant state are compared against last-seen values kept in two instance
 * fields, so their change hooks fire only when the value differs. Scan results are fetched from
 * WifiManager through the context returned by getStartContext. The nested WifiState and
 * WifiConnectionState classes hold int constants, IntDef annotations and helpers to test and print
 * them.
 */
package com.ralrevio.common.intents;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * Listens for Wifi-related events.
 */
public class WifiIntentListener extends GlobalIntentListener {
    /**
     * Used only to report missing Wi-Fi state extras in onReceive.
     */
    private static final Logger LOG = new Logger("WifiIntentListener");

    // android.net.wifi.NETWORK_IDS_CHANGED
    /**
     * The lists of configured networks have changed.
     */
    private static final String NETWORK_IDS_CHANGED_ACTION = "android.net.wifi.NETWORK_IDS_CHANGED";
    /**
     * Called once per NETWORK_IDS_CHANGED broadcast with no data.
     */
    protected void onNetworkIdsChanged() {}
    
    // android.net.wifi.STATE_CHANGE
    /**
     * The network state has changed. This intent has several extras:
     * EXTRA_NETWORK_INFO, EXTRA_BSSID, EXTRA_WIFI_INFO
     */
    private static final String NETWORK_STATE_CHANGED_ACTION = "android.net.wifi.STATE_CHANGE";
    /**
     * Called when the network info's state is CONNECTED; bssid and wifiInfo are taken directly
     * from the extras, so either is null when its extra is absent.
     */
    protected void onNetworkConnected(@NonNull NetworkInfo networkInfo,
                                      @Nullable String bssid,
                                      @Nullable WifiInfo wifiInfo) {}
    /**
     * Called for every state other than CONNECTED, including SUSPENDED and UNKNOWN, and on every
     * broadcast, even when the state repeats.
     */
    protected void onNetworkNotConnected(NetworkInfo networkInfo) {}
    
    // android.net.wifi.RSSI_CHANGED
    /**
     * The RSSI (signal strength) has changed. This intent has the following extras:
     * EXTRA_NEW_RSSI
     */
    private static final String RSSI_CHANGED_ACTION = "android.net.wifi.RSSI_CHANGED";
    /**
     * Receives the raw newRssi extra, or 0 when the extra is missing.
     */
    protected void onRssiChanged(int newRssi) {}

    // android.net.wifi.SCAN_RESULTS
    protected void onScanResultsAvailable(@NonNull List<ScanResult> scanResults) {}
    
    // ============================================================================================

    private static final String SCAN_RESULTS_AVAILABLE_ACTION = "android.net.wifi.SCAN_RESULTS";
    private static final String SUPPLICANT_CONNECTION_CHANGE_ACTION = "android.net.wifi.supplicant.CONNECTION_CHANGE";
    private static final String SUPPLICANT_STATE_CHANGED_ACTION = "android.net.wifi.supplicant.STATE_CHANGE";
    private static final String WIFI_STATE_CHANGED_ACTION = "android.net.wifi.WIFI_STATE_CHANGED";

    // Intent extras read from the broadcasts
    private static final String EXTRA_NETWORK_INFO = "networkInfo";
    private static final String EXTRA_BSSID = "bssid";
    private static final String EXTRA_WIFI_INFO = "wifiInfo";
    private static final String EXTRA_NEW_RSSI = "newRssi";
    private static final String EXTRA_SUPPLICANT_CONNECTED = "connected";
    private static final String EXTRA_NEW_STATE = "newState";
    private static final String EXTRA_SUPPLICANT_ERROR = "supplicantError";
    private static final String EXTRA_WIFI_STATE = "wifi_state";
    private static final String EXTRA_PREVIOUS_WIFI_STATE = "previous_wifi_state";

    // Value of EXTRA_SUPPLICANT_ERROR for an authentication failure
    private static final int ERROR_AUTHENTICATING = 1;
    
    // android.net.wifi.NETWORK_IDS_CHANGED
    // android.net.wifi.STATE_CHANGE
    // android.net.wifi.RSSI_CHANGED
    // android.net.wifi.SCAN_RESULTS
    // android.net.wifi.supplicant.CONNECTION_CHANGE
    // android.net.wifi.supplicant.STATE_CHANGE
    // android.net.wifi.WIFI_STATE_CHANGED
    
    @Override
    @SuppressLint("MissingPermission")
    protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
        // The switch has no default, so an action without a case here is ignored.
        switch (action) {
            
            // android.net.wifi.NETWORK_IDS_CHANGED
            // The lists of configured networks have changed.
            case NETWORK_IDS_CHANGED_ACTION:
                WifiIntentListener.this.onNetworkIdsChanged();
                break;
            
            // android.net.wifi.STATE_CHANGE
            // The network state has changed. This intent has several extras: EXTRA_NETWORK_INFO, EXTRA_BSSID, EXTRA_WIFI_INFO
            case NETWORK_STATE_CHANGED_ACTION:
                // A missing networkInfo or state ends handling before any hook runs, and
                // mLastWifiState keeps its previous value.
                NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(EXTRA_NETWORK_INFO);
                if (networkInfo == null) return;
                
                NetworkInfo.State networkInfoState = networkInfo.getState();
                if (networkInfoState == null) return;
                
                // Hook dispatch runs before the change check below, so these two hooks fire on
                // every broadcast while onWifiConnectionStateChanged fires only on changes.
                switch (networkInfoState) {
                    case CONNECTED:
                        String bssid = intent.getStringExtra(EXTRA_BSSID);
                        WifiInfo wifiInfo = (WifiInfo) intent.getParcelableExtra(EXTRA_WIFI_INFO);
                        WifiIntentListener.this.onNetworkConnected(networkInfo, bssid, wifiInfo);
                        break;
                    default:
                        WifiIntentListener.this.onNetworkNotConnected(networkInfo);
                        break;
                }

                // SUSPENDED and DISCONNECTED both map to DISCONNECTED, so DISCONNECTED followed by
                // SUSPENDED produces no change callback.
                int newWifiConnectionState = WifiConnectionState.fromNetworkInfoState(networkInfoState);
                
                // A null mLastWifiState means no broadcast has been seen yet. For example, a first
                // CONNECTED (2) sets the previous value to UNKNOWN (4), calls the hook with (2,
                // 4), and stores 2. A first UNKNOWN still calls the hook, with (4, 4).
                if (mLastWifiState == null || !mLastWifiState.equals(newWifiConnectionState)) {
                    if (mLastWifiState == null) {
                        mLastWifiState = WifiConnectionState.UNKNOWN;
                    }
                    WifiIntentListener.this.onWifiConnectionStateChanged(newWifiConnectionState, mLastWifiState);
                    // Stored after the callback so the next broadcast compares against this state.
                    mLastWifiState = newWifiConnectionState;
                }
                break;
                
            // android.net.wifi.RSSI_CHANGED
            // The RSSI (signal strength) has changed. This intent has the following extras: EXTRA_NEW_RSSI
            case RSSI_CHANGED_ACTION:
                int newRssi = intent.getIntExtra(EXTRA_NEW_RSSI, 0);
                WifiIntentListener.this.onRssiChanged(newRssi);
                break;
                
            // android.net.wifi.SCAN_RESULTS
            // Broadcast intent action indicating that a Wi-Fi scan has completed, and results are available.
            case SCAN_RESULTS_AVAILABLE_ACTION:
                // Each null along the context-to-WifiManager chain ends handling without calling
                // the hook.
                Context context = getStartContext();
                if (context == null) return;

                Context appContext = context.getApplicationContext();
                if (appContext == null) return;

                WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
                if (wifiManager == null) return;
                
                List<ScanResult> scanResults = null;
                
                // Any exception from getScanResults is printed and leaves scanResults null, so the
                // hook is skipped.
                try {
                    scanResults = wifiManager.getScanResults();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                if (scanResults == null) return;
                
                // The list is passed as WifiManager returned it; an empty list is still delivered.
                WifiIntentListener.this.onScanResultsAvailable(scanResults);
                break;
                
            // android.net.wifi.supplicant.CONNECTION_CHANGE
            // Broadcast intent action when we connect to or disconnect from the supplicant.
            case SUPPLICANT_CONNECTION_CHANGE_ACTION:
                // A missing extra reads as false, so it is reported as disconnected.
                boolean connected = intent.getBooleanExtra(EXTRA_SUPPLICANT_CONNECTED, false);
                WifiIntentListener.this.onSupplicantConnectionChanged(connected);
                break;
                
            // android.net.wifi.supplicant.STATE_CHANGE
            // Broadcast intent action indicating that the state of Wi-Fi connectivity to a specific access point has changed.
            case SUPPLICANT_STATE_CHANGED_ACTION:
                SupplicantState newSupplicantState = (SupplicantState) intent.getParcelableExtra(EXTRA_NEW_STATE);
                if (newSupplicantState == null) return;
                
                // The -1 default means a missing supplicantError never counts as an authentication
                // error. This flag reaches the hook only when the state differs from the last one
                // seen.
                boolean authError = intent.getIntExtra(EXTRA_SUPPLICANT_ERROR, -1) == ERROR_AUTHENTICATING;

                // SupplicantState is an enum, so != compares identity. On the first broadcast the
                // previous state passed to the hook is UNINITIALIZED.
                if (mLastSuppState == null || mLastSuppState != newSupplicantState) {
                    if (mLastSuppState == null) {
                        mLastSuppState = SupplicantState.UNINITIALIZED;
                    }
                    WifiIntentListener.this.onSupplicantStateChanged(newSupplicantState, mLastSuppState, authError);
                    mLastSuppState = newSupplicantState;
                }
                break;

            // android.net.wifi.WIFI_STATE_CHANGED
            case WIFI_STATE_CHANGED_ACTION:
                // -1 marks a missing extra; it is logged and replaced with WifiState.UNKNOWN. Only
                // -1 is replaced; any other value passes through unchanged.
                int newState = intent.getIntExtra(EXTRA_WIFI_STATE, -1);
                if (newState == -1) {
                    LOG.e("onReceive WIFI_STATE_CHANGED_ACTION invalid stateCode", newState);
                    newState = WifiState.UNKNOWN;
                }

                int prevState = intent.getIntExtra(EXTRA_PREVIOUS_WIFI_STATE, -1);
                if (prevState == -1) {
                    LOG.e("onReceive WIFI_STATE_CHANGED_ACTION invalid prevStateCode", prevState);
                    prevState = WifiState.UNKNOWN;
                }

                // Unlike the connection and supplicant states, there is no change check here, so
                // the hook runs on every broadcast.
                WifiIntentListener.this.onWifiStateChanged(newState, prevState);

                break;
        }
    }

    @Override
    protected final void populateFilter(@NonNull IntentFilter filter) {
        // Each action added here has a matching case in onReceive; adding an action without a case
        // gets broadcasts that are then ignored.
        filter.addAction(NETWORK_IDS_CHANGED_ACTION);
        filter.addAction(NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(RSSI_CHANGED_ACTION);
        filter.addAction(SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(SUPPLICANT_CONNECTION_CHANGE_ACTION);
        filter.addAction(SUPPLICANT_STATE_CHANGED_ACTION);
        filter.addAction(WIFI_STATE_CHANGED_ACTION);
    }

    // ============================================================================================
    private Integer mLastWifiState = null;
    /**
     * Null until the first supplicant state broadcast. Like mLastWifiState, it is per instance, so
     * separate listeners track state separately.
     */
    private SupplicantState mLastSuppState;
    // ============================================================================================
    
    protected void onWifiStateChanged(int newState, int prevState) {
        // Can be overridden, default does nothing
    }
    
    /**
     * Both arguments are WifiConnectionState values; prevWifiConnectionState is UNKNOWN on the
     * first call.
     */
    protected void onWifiConnectionStateChanged(int newWifiConnectionState, int prevWifiConnectionState) {
        // Can be overridden, default does nothing
    }
    
    /**
     * connected is false both on disconnect and when the extra is missing.
     */
    protected void onSupplicantConnectionChanged(boolean connected) {
        // Can be overridden, default does nothing
    }
    
    /**
     * state and prevState are never null, because onReceive returns on a null new state and
     * substitutes UNINITIALIZED for a missing previous one.
     */
    protected void onSupplicantStateChanged(@NonNull SupplicantState state, 
                                               @NonNull SupplicantState prevState,
                                               boolean authError) {
        // Can be overridden, default does nothing
    }
    
    /**
     * The constants mirror WifiManager's values, so the ints read from the broadcast extras
     * compare directly with them.
     */
    public static class WifiState {
        
        public static final int DISABLING = WifiManager.WIFI_STATE_DISABLING;
        public static final int DISABLED = WifiManager.WIFI_STATE_DISABLED;
        public static final int  ENABLING = WifiManager.WIFI_STATE_ENABLING;
        public static final int  ENABLED = WifiManager.WIFI_STATE_ENABLED;
        public static final int  UNKNOWN = WifiManager.WIFI_STATE_UNKNOWN;

        public static boolean enabled(@WifiStateEnum int state) {
            return state == ENABLED;
        }

        @NonNull
        public static String toString(@WifiStateEnum int state) {
            // Any value outside the five constants goes to Logger.assert_ and returns "ERR".
            switch (state) {
                case DISABLING:
                    return "DISABLING";
                case DISABLED:
                    return "DISABLED";
                case ENABLING:
                    return "ENABLING";
                case ENABLED:
                    return "ENABLED";
                case UNKNOWN:
                    return "UNKNOWN";
                default:
                    Logger.assert_(state);
                    return "ERR";
            }
        }

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({DISABLING, DISABLED, ENABLING, ENABLED, UNKNOWN})
        public @interface WifiStateEnum {}
    }

    /**
     * Uses its own numbering 0 to 4, independent of NetworkInfo.State. These are the values that
     * onWifiConnectionStateChanged receives.
     */
    public static class WifiConnectionState {

        public static final int DISCONNECTED = 0;
        public static final int CONNECTING = 1;
        public static final int CONNECTED = 2;
        public static final int DISCONNECTING = 3;
        public static final int UNKNOWN = 4;

        public static boolean connected(@WifiConnectionStateEnum int state) {
            return state == CONNECTED;
        }

        public static boolean disconnected(@WifiConnectionStateEnum int state) {
            return state == DISCONNECTED;
        }
        
        public boolean isConnecting(@WifiConnectionStateEnum int state) {
            return state == CONNECTING;
        }

        /**
         * SUSPENDED maps to DISCONNECTED. A constant not listed goes to Logger.assert_ and maps to
         * UNKNOWN.
         */
        public static @WifiConnectionStateEnum int fromNetworkInfoState(@NonNull NetworkInfo.State state) {
            switch (state) {
                case CONNECTED:
                    return CONNECTED;
                case CONNECTING:
                    return CONNECTING;
                case DISCONNECTED:
                    return DISCONNECTED;
                case DISCONNECTING:
                    return DISCONNECTING;
                case SUSPENDED:
                    return DISCONNECTED;
                case UNKNOWN:
                    return UNKNOWN;
                default:
                    Logger.assert_(state);
                    return UNKNOWN;
            }
        }

        /**
         * Unlike WifiState.toString, a value outside the constants returns an empty string after
         * Logger.assert_.
         */
        public static String toString(@WifiConnectionStateEnum int state) {
            switch (state) {
                case DISCONNECTED:
                    return "DISCONNECTED";
                case CONNECTING:
                    return "CONNECTING";
                case CONNECTED:
                    return "CONNECTED";
                case DISCONNECTING:
                    return "DISCONNECTING";
                case UNKNOWN:
                    return "UNKNOWN";
                default:
                    Logger.assert_(state);
                    return "";
            }
        }

        /**
         * With SOURCE retention the annotation exists only for lint checks; nothing checks the
         * values at runtime.
         */
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING, UNKNOWN})
        public @interface WifiConnectionStateEnum {}
    }
    
}
