/*
 * Drives the wifi radio towards a target state, one step per onPoll call. getActualState folds
 * WifiManager's radio state and ConnectivityManager's wifi network state into the codes 0 to 7.
 * onPoll records the change through StateTimeTracker, then enables or disables the radio when the
 * code and the target disagree, and optionally starts a scan. A high-performance WifiLock is
 * acquired when the radio is successfully enabled and released when it is disabled or an enable
 * fails. setTargetState and onPoll take this object's monitor and then ML, while enableScan takes
 * ML alone.
 */
package com.ralrevio.bolt.service.wifi;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;

class BWifiManagerSM {

    @NonNull
    private static final Logger L = new Logger("BWifiManagerSM");

    /**
     * Logs each change of the actual state code together with the time spent in the previous one,
     * and how long the last connect request took to reach connected.
     */
    private static class StateTimeTracker {

        private final Logger L = new Logger("BWifiManagerSM.StateTimeTracker");

        Integer state = null;

        long lastChangeMs = TimePeriod.upTimeMs();

        long lastConnectRequestTimeMs;

        void reqConnect() {
            this.lastConnectRequestTimeMs = TimePeriod.upTimeMs();
        }

        void set(int newState) {
            long nowMs = TimePeriod.upTimeMs();
            // Integer division truncates: from a lastChangeMs of 10000 to a now of 25999 gives 15
            // sec.
            long elapsedSec = (nowMs - lastChangeMs) / 1000;

            // The boxed state starts null so the first set always logs; the comparison unboxes
            // only after the null check.
            if (state == null || state != newState) {
                L.i("state changed from", state, "to", newState, "after", elapsedSec, "sec");
                state = newState;
                lastChangeMs = nowMs;

                // Measured from the last reqConnect, and logged on every change into state 2.
                if (newState == 2) { // connected
                    long connectSec = (nowMs - lastConnectRequestTimeMs) / 1000;
                    L.i("CONNECTION took", connectSec, "sec");
                }
            }
        }
    }

    /**
     * DISABLED turns the radio off; ENABLED_CONNECTED turns it on and then waits for a connection,
     * without requesting one here.
     */
    enum TargetState {

        DISABLED,

        ENABLED_CONNECTED
    }

    /**
     * Target and scan flag, read and written only inside synchronized (ML).
     */
    private static class MustLock {

        @NonNull
        TargetState targetState = TargetState.DISABLED;

        boolean scanEnabled;
    }

    @NonNull
    private final StateTimeTracker mStateTimeTracker = new StateTimeTracker();

    @NonNull
    private final MustLock ML = new MustLock();

    @NonNull
    private final BWifiManagerProxy mWifiManager;

    @NonNull
    private final ConnectivityManager mConnManager;

    @NonNull
    private final WifiManager.WifiLock mWifiLock;

    BWifiManagerSM(@NonNull BWifiManagerProxy wifiManager, @NonNull ConnectivityManager connManager) {
        this.mWifiManager = wifiManager;
        this.mConnManager = connManager;
        // One lock is created for the object's lifetime; enableRadio acquires and releases it.
        this.mWifiLock = this.mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "BOLT");
    }

    /** Enables or disables starting a wifi scan on each poll. */
    void enableScan(boolean enable) {
        synchronized (ML) {
            if (ML.scanEnabled != enable) {
                L.i("enableScan", enable);
                ML.scanEnabled = enable;
            }
        }
    }

    /**
     * Returns 0 disabled, 1 disabling, 2 connected, 3 connecting, 4 disconnected,
     * 5 disconnecting, 6 unknown, 7 enabling.
     */
    synchronized int getActualState(@NonNull String reason) {
        // A cached state set on the proxy takes precedence over the platform value here.
        switch (mWifiManager.getWifiStateCode(reason)) {
            case WifiManager.WIFI_STATE_ENABLING:
                return 7;
            case WifiManager.WIFI_STATE_ENABLED:
                // With the radio on, the connection phase comes from the wifi NetworkInfo; a
                // missing NetworkInfo or state is reported as disconnected.
                NetworkInfo networkInfo = mConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (networkInfo != null) {
                    NetworkInfo.State state = networkInfo.getState();
                    if (state != null) {
                        switch (state) {
                            case CONNECTED:
                                return 2;
                            case CONNECTING:
                                return 3;
                            case DISCONNECTED:
                                return 4;
                            case DISCONNECTING:
                                return 5;
                            case SUSPENDED:
                            case UNKNOWN:
                            default:
                                return 6;
                        }
                    } else {
                        L.e("getActualState no state");
                        return 4;
                    }
                } else {
                    L.e("getActualState no networkInfo");
                    return 4;
                }
            case WifiManager.WIFI_STATE_DISABLING:
                return 1;
            case WifiManager.WIFI_STATE_DISABLED:
                return 0;
            // An unknown radio state is treated as disabled, so with target ENABLED_CONNECTED the
            // poll tries to enable the radio.
            case WifiManager.WIFI_STATE_UNKNOWN:
            default:
                return 0;
        }
    }

    /**
     * Moves the wifi radio towards the target state, and starts a scan if scanning is enabled.
     */
    synchronized void onPoll() {
        synchronized (ML) {
            int state = getActualState("BWifiManagerSM-onPoll");
            mStateTimeTracker.set(state);

            // Transitional codes 1, 3, 5 and 7 never trigger an action; a later poll re-evaluates
            // once the transition ends.
            switch (state) {
                case 1: // disabling
                case 3: // connecting
                case 5: // disconnecting
                case 7: // enabling
                    L.d("updatedState", state, ">>", ML.targetState, "waiting for transition");
                    break;

                case 2: // connected
                    // Connected with target ENABLED_CONNECTED needs no action.
                    switch (ML.targetState) {
                        case DISABLED:
                            L.d("updatedState", state, ">>", ML.targetState, "disabling radio");
                            enableRadio(false);
                            break;
                    }
                    break;

                case 4: // disconnected
                case 6: // unknown
                    // With the radio on but not connected, ENABLED_CONNECTED only waits; no
                    // connect call is made here.
                    switch (ML.targetState) {
                        case ENABLED_CONNECTED:
                            L.d("updatedState", state, ">>", ML.targetState, "waiting");
                            break;
                        case DISABLED:
                            L.d("updatedState", state, ">>", ML.targetState, "disabling radio");
                            enableRadio(false);
                            break;
                    }
                    break;

                case 0: // disabled
                    // Disabled with target DISABLED needs no action.
                    switch (ML.targetState) {
                        case ENABLED_CONNECTED:
                            L.d("updatedState", state, ">>", ML.targetState, "enabling radio");
                            enableRadio(true);
                            break;
                    }
                    break;
            }

            // The scan check uses the proxy's enabled test, which honours a cached state, and runs
            // after any radio change made earlier in the same poll.
            if (mWifiManager.isWifiEnabled("BWifiManagerSM-poll") && ML.scanEnabled) {
                boolean ok = mWifiManager.startScan();
                L.ie(ok, "onPoll startScan", ToString.ok(ok));
            }
        }
    }

    synchronized void setTargetState(@NonNull TargetState targetState) {
        synchronized (ML) {
            // Repeated calls with the same target return early, so reqConnect restarts the
            // connection timer only on a real switch to ENABLED_CONNECTED.
            if (ML.targetState == targetState)
                return; // Nothing to do...
            L.i("setTargetState", targetState);
            ML.targetState = targetState;

            if (targetState == TargetState.ENABLED_CONNECTED) {
                mStateTimeTracker.reqConnect();
            }
        }
    }

    /**
     * The lock is held only after a successful enable, and released otherwise if it is held.
     */
    private boolean enableRadio(boolean enable) {
        boolean ok = mWifiManager.setWifiEnabled(enable);
        L.ie(ok, "enableRadio setWifiEnabled", enable, ToString.ok(ok));

        // The isHeld checks keep the lock acquired at most once and avoid releasing a lock that is
        // not held, which a reference-counted WifiLock rejects; a failed enable also releases it.
        if (ok && enable) {
            if (!mWifiLock.isHeld()) {
                L.i("enableRadio acquire WifiLock");
                mWifiLock.acquire();
            }
        } else if (mWifiLock.isHeld()) {
            L.i("enableRadio release WifiLock");
            mWifiLock.release();
        }
        return ok;
    }
}
