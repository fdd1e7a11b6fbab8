/*
 * Coordinates ROM upgrade checks and downloads with a separate launcher app. It sends check,
 * download, install and status requests through BLauncherRomServer, and receives status replies in
 * the BLauncherRomClient callback. Check and download requests first register a wifi wake lock
 * with BWifiManager and are sent only when that registration reports a connection; otherwise the
 * wifi listener sends them when the matching wake lock connects. Each status reply is stored under
 * the ML lock, adjusts which wake locks stay registered, and is rebroadcast locally to Listener
 * subscribers as an upgrade state and a download percent. Polling re-requests status when none has
 * been seen or requested for a minute.
 */
package com.ralrevio.bolt.service.sys;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;

import com.ralrevio.bolt.service.wifi.BWifiManager;
import com.ralrevio.bolt.service.wifi.BWifiWakeLock;
import com.ralrevio.bolt.service.wifi.BWifiWakeLockResult;
import com.ralrevio.boltcommon.launchercomms.BLauncherRomClient;
import com.ralrevio.boltcommon.launchercomms.BLauncherRomServer;
import com.ralrevio.boltcommon.launchercomms.BLauncherRomStatus;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.intents.LocalIntentListener;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;

public class BUpgradeManagerRom extends StdManager {

    private static final Logger L = new Logger("BUpgradeManagerRom");

    /**
     * Filled lazily by get() from StdApp.
     */
    @SuppressLint("StaticFieldLeak")
    private static BUpgradeManagerRom sBUpgradeManagerRom;

    /**
     * State shared by the client callback, the wifi listener and public callers; every read or
     * write of these fields happens inside synchronized (ML).
     */
    private static class MustLock {

        @NonNull
        BLauncherRomStatus status = new BLauncherRomStatus(-1, null, null);

        /**
         * Counts check requests that were actually sent; once it is above zero, a later wifi
         * connection no longer triggers an automatic check.
         */
        int checkAttempts = 0;

        /**
         * Uptime of the last status received or requested; onPoll measures from it to decide when
         * to ask again.
         */
        long lastStatusMs = TimePeriod.upTimeMs();

        /**
         * Set by checkDownloadUpgrade so that the next status of -3 starts a download once;
         * cleared right after that download is requested.
         */
        boolean autoDownload;
    }

    @NonNull
    private final MustLock ML = new MustLock();

    /**
     * Receives status replies from the launcher; wake-lock handling and storing the status happen
     * under ML, while the broadcast is sent after the lock is released.
     */
    private final BLauncherRomClient mBLauncherRomClient = new BLauncherRomClient() {
        @Override
        protected void onStatus(@NonNull BLauncherRomStatus status) {
            L.i("onStatus", status);
            synchronized (ML) {
                int romStatus = status.getRomStatus();
                BWifiManager wifi = BWifiManager.get();

                // Values 0 to 100 are treated as a download percentage, the same range
                // getDownloadPercent accepts: the check lock is dropped and the download lock kept
                // alive.
                if (romStatus >= 0 && romStatus <= 100) {
                    // downloading
                    wifi.deregisterWakeLock(BWifiWakeLock.ROM_CHECK);
                    wifi.refreshWakeLock(BWifiWakeLock.ROM_DOWNLOAD);
                } else {
                    switch (romStatus) {
                        // Status -10 keeps the check wake lock alive and drops the download one.
                        case -10:
                            wifi.refreshWakeLock(BWifiWakeLock.ROM_CHECK);
                            wifi.deregisterWakeLock(BWifiWakeLock.ROM_DOWNLOAD);
                            break;
                        // Status -3 with autoDownload set requests the download and clears the
                        // flag; without the flag it falls through and releases both locks, like
                        // -2, -1 and any other value.
                        case -3:
                            if (ML.autoDownload) {
                                downloadRom();
                                ML.autoDownload = false;
                                break;
                            } // DO NOT BREAK
                        case -2:
                        case -1:
                        default:
                            wifi.deregisterWakeLock(BWifiWakeLock.ROM_CHECK);
                            wifi.deregisterWakeLock(BWifiWakeLock.ROM_DOWNLOAD);
                            break;

                    }
                }

                // Storing the time here also pushes back the next status request from onPoll by a
                // full 60 seconds.
                ML.status = status;
                ML.lastStatusMs = TimePeriod.upTimeMs();
            }

            // Reads state and percent again through the locking getters; the percent is -1
            // whenever the stored status is outside 0 to 100.
            Listener.notifyUpgradeStateChanged(BUpgradeManagerRom.this.getContext(), getUpgradeState(), getDownloadPercent(-1));
        }
    };

    private final BWifiManager.Listener mBWifiManagerListener = new BWifiManager.Listener() {
        @Override
        protected void onWifiConnected() {
            // Only the first connection triggers a check; after any check request has gone out,
            // reconnects are ignored here.
            synchronized (ML) {
                if (ML.checkAttempts > 0) {
                    L.i("onWifiConnected already checked");
                    return;
                }
            }
            L.i("onWifiConnected check rom");
            checkUpgrade();
        }

        @Override
        protected void onWifiWakeLockConnected(@NonNull BWifiWakeLock wakeLock) {
            // Called when a registered wake lock gains a connection, resuming a request that
            // checkUpgrade or downloadRom returned from early because wifi was not yet connected.
            switch (wakeLock) {
                case ROM_CHECK:
                    checkUpgrade();
                    break;
                case ROM_DOWNLOAD:
                    downloadRom();
                    break;
            }
        }
    };

    public BUpgradeManagerRom(@NonNull Context context) {
        super(context);
    }

    /**
     * Same as checkUpgrade, but arms autoDownload first so that a -3 status reply leads straight
     * to downloadRom; the flag stays armed even if checkUpgrade returns false.
     */
    public boolean checkDownloadUpgrade() {
        synchronized (ML) {
            ML.autoDownload = true;
        }
        return checkUpgrade();
    }

    /**
     * Returns false only when the wake lock cannot be registered; true means the request was sent
     * now or is left to the wake-lock connected callback.
     */
    public boolean checkUpgrade() {
        synchronized (ML) {
            BWifiManager wifi = BWifiManager.get();
            int wakeLockResult = wifi.registerWakeLock(BWifiWakeLock.ROM_CHECK);

            if (!BWifiWakeLockResult.isResultOk(wakeLockResult)) {
                L.w("checkUpgrade registerWakeLock FAILED", BWifiWakeLockResult.toString(wakeLockResult));
                return false;
            }

            if (!BWifiWakeLockResult.isResultConnected(wakeLockResult)) {
                L.i("checkUpgrade wifi not connected yet, waiting...");
                return true;
            }

            L.i("checkUpgrade sending request to BoltLauncher");
            BLauncherRomServer.sendReq_CheckRom(getContext());
            // Counted only when the request actually goes out, which is what onWifiConnected
            // tests.
            ML.checkAttempts++;
            return true;
        }
    }

    /**
     * Same wake-lock steps as checkUpgrade, but without taking ML and without reporting failure to
     * the caller.
     */
    public void downloadRom() {
        BWifiManager wifi = BWifiManager.get();
        int wakeLockResult = wifi.registerWakeLock(BWifiWakeLock.ROM_DOWNLOAD);

        if (!BWifiWakeLockResult.isResultOk(wakeLockResult)) {
            L.w("downloadRom registerWakeLock FAILED", wakeLockResult);
            return;
        }

        if (!BWifiWakeLockResult.isResultConnected(wakeLockResult)) {
            L.i("downloadRom wifi not connected yet, waiting...");
            return;
        }

        L.i("downloadRom sending request to BoltLauncher");
        BLauncherRomServer.sendReq_DownloadRom(getContext());
    }

    /**
     * Example: a stored status of 42 returns 42, while -3 or 101 returns defaultPercent.
     */
    public int getDownloadPercent(int defaultPercent) {
        synchronized (ML) {
            int romStatus = ML.status.getRomStatus();
            return romStatus >= 0 && romStatus <= 100 ? romStatus : defaultPercent;
        }
    }

    /**
     * Reads the installed launcher package's versionCode; any failure, such as the package not
     * being installed, yields the default.
     */
    public int getLauncherVersionCode(int defaultVersionCode) {
        try {
            return getContext().getPackageManager().getPackageInfo("com.ralrevio.boltlauncher", 0).versionCode;
        } catch (Exception e) {
            L.w("getLauncherVersionCode Exception", e);
            return defaultVersionCode;
        }
    }

    @NonNull
    public BLauncherRomStatus getStatus() {
        synchronized (ML) {
            return ML.status;
        }
    }

    public int getUpgradeState() {
        synchronized (ML) {
            return ML.status.getUpgradeState();
        }
    }

    /** Returns the last dot-separated part of the current version, or the default if there is none. */
    @NonNull
    public String getVersionString(@NonNull String defaultVersionString) {
        synchronized (ML) {
            String newVersion = ML.status.getCurrentVersion();
            if (newVersion != null) {
                // Example: "2.1.57" splits into three parts and returns "57"; a value with no dot
                // is returned whole.
                String[] split = newVersion.split("\\.");
                return split[split.length - 1];
            } else {
                return defaultVersionString;
            }
        }
    }

    public void installRom() {
        L.i("installRom sending request to BoltLauncher");
        BLauncherRomServer.sendReq_InstallRom(getContext());
    }

    //
    // Manager
    //

    @Override
    public void onAllStarted() {
        // Asks for the current status as soon as all managers have started, rather than waiting a
        // minute for polling.
        super.onAllStarted();
        BLauncherRomServer.sendReq_Status(getContext());
    }

    @Override
    public void onPoll(long pollSequence) {
        super.onPoll(pollSequence);

        synchronized (ML) {
            // Re-requests status after 60 seconds without one; resetting lastStatusMs here keeps
            // further requests a minute apart even if no reply comes.
            if (TimePeriod.upTimeHasElapsed(ML.lastStatusMs, 60000L)) {
                BLauncherRomServer.sendReq_Status(getContext());
                ML.lastStatusMs = TimePeriod.upTimeMs();
            }
        }
    }

    @Override
    protected void onStart() {
        L.i("onStart");
        // Starts the wifi and launcher listeners; onStop stops both, so their callbacks only
        // arrive between the two calls.
        mBWifiManagerListener.start(getContext());
        mBLauncherRomClient.start(getContext());
        L.i("start launcherVersionCode", getLauncherVersionCode(-1));
    }

    @Override
    protected void onStop() {
        L.i("onStop");
        mBWifiManagerListener.stop();
        mBLauncherRomClient.stop();
    }

    //
    // Singleton
    //

    @NonNull
    public static synchronized BUpgradeManagerRom get() {
        // Fetches the instance from StdApp on first use; the method is synchronized so concurrent
        // first calls share one lookup.
        if (sBUpgradeManagerRom == null)
            sBUpgradeManagerRom = StdApp.getManager(BUpgradeManagerRom.class);
        return sBUpgradeManagerRom;
    }

    //
    // Listener
    //

    /** onUpgradeStateChanged is notified with the upgrade state and download percent on each ROM status update */
    public static class Listener extends LocalIntentListener {

        private static final String UPGRADE_STATE_CHANGED = "com.ralrevio.bolt.service.BUpgradeManagerRom.UPGRADE_STATE_CHANGED";

        @Override
        protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
            if (action.equals(UPGRADE_STATE_CHANGED)) {
                // The two integers come back in the order notifyUpgradeStateChanged packed them:
                // upgrade state first, then percent.
                int[] values = extractIntegers(intent);
                onUpgradeStateChanged(values[0], values[1]);
            }
        }

        @Override
        protected final void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(UPGRADE_STATE_CHANGED);
        }

        private static void notifyUpgradeStateChanged(@NonNull Context context, int upgradeState, int pct) {
            sendLocalBroadcast(context, createIntegerIntent(UPGRADE_STATE_CHANGED, upgradeState, pct));
        }

        /**
         * Subclasses override this; the default does nothing.
         */
        protected void onUpgradeStateChanged(int upgradeState, int pct) {
        }
    }
}
