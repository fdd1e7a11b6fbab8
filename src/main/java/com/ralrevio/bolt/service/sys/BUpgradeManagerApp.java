/*
 * Checks for and downloads app upgrades. A check starts when the APP_CHECK_DOWNLOAD wifi wake lock
 * connects, when wifi first connects, or when a test broadcast arrives. It then queries the user
 * settings, downloads the versions json for the chosen release channel, picks the version and url
 * for the user profile, and downloads the apk through a temporary file into a numbered version
 * directory. All check state lives in ML and is only touched while synchronized on it. A non-null
 * queryListener or download marks a check as in progress, and done() ends every path by clearing
 * both, releasing the wake lock and broadcasting the final state to Listener subclasses. Old
 * version directories are pruned at startup and after each successful apk download.
 */
package com.ralrevio.bolt.service.sys;

import static com.ralrevio.bolt.service.wifi.BWifiWakeLock.APP_CHECK_DOWNLOAD;
import static com.ralrevio.bolt.service.wifi.BWifiWakeLockResult.isResultOk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.bolt.BApplication;
import com.ralrevio.bolt.service.wifi.BWifiManager;
import com.ralrevio.bolt.service.wifi.BWifiWakeLock;
import com.ralrevio.bolt.service.wifi.BWifiWakeLockResult;
import com.ralrevio.boltcommon.sys.BApkUtils;
import com.ralrevio.boltcommon.sys.BApkUtils.BApk;
import com.ralrevio.common.android.AppEnv;
import com.ralrevio.common.android.Prefs;
import com.ralrevio.common.intents.GlobalIntentListener;
import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.util.net.AsyncDownload.AsyncDownloadError;
import com.ralrevio.connector.util.net.AsyncDownload.AsyncStartDownloadResult;
import com.ralrevio.connector.util.net.AsyncFileDownload;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.database.StdCfgManager.StdUserProfile;
import com.ralrevio.support.database.StdFileManager;
import com.ralrevio.support.intents.LocalIntentListener;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.parse.ParseBoltAppUserSettings;
import com.ralrevio.support.parse.ParseBoltAppUserSettings.QueryListener;

import java.io.File;
import java.util.Comparator;

import org.json.JSONObject;

/**
 * Checks for, and downloads, new versions of the Bolt app.
 *
 * The versions file is json with "std-version", "std-url", "beta-version", "beta-url", "alpha-version" and
 * "alpha-url" entries.
 *
 * Each downloaded apk is kept in its own numbered version directory; older version directories are cleaned up.
 */
public class BUpgradeManagerApp extends StdManager {

    /** Use {base}-{tag} url for release channel */
    @NonNull
    private static final String VERSIONS_URL = "https://downloads.example/boltapp/version.json";

    @NonNull
    private static final Logger L = new Logger("BUpgradeManagerApp");

    /**
     * Lock object and state holder in one. Every read and write, including those in download
     * callbacks that run after the creating block has returned, happens inside synchronized (ML).
     * Those blocks nest on one thread (for example done() or checkDownloadUpgrade() called while
     * ML is held), which Java monitors allow because they are reentrant.
     */
    @NonNull
    private final MustLock ML = new MustLock();

    /**
     * Debug receiver for global broadcasts. It can force a check, delete every downloaded apk, or
     * set the stored release-channel override. It is registered in onStart and unregistered in
     * onStop.
     */
    @NonNull
    private final GlobalIntentListener mTestReceiver = new GlobalIntentListener() {

        private final static String PREFIX = "com.ralrevio.bolt.service.BUpgradeManagerApp.";

        /** Check if there is a new app version and download it. */
        private static final String CHECK = PREFIX + "CHECK";

        /** Test, delete downloaded apks */
        private static final String DELAPKS = PREFIX + "DELAPKS";

        // Reads the override from the "releaseChannel" string extra.
        private static final String SET_RELEASE_CHANNEL = PREFIX + "SET_RELEASE_CHANNEL";

        @Override
        protected void onReceive(@NonNull String action, @NonNull Intent intent) {
            L.w("onReceive", action);

            switch (action) {
                case CHECK: {
                    checkDownloadUpgrade();
                    break;
                }
                case DELAPKS: {
                    // keepLatest=false deletes every numbered version directory, including the
                    // newest.
                    deleteApks(false);
                    break;
                }
                case SET_RELEASE_CHANNEL: {
                    String channel = intent.getStringExtra("releaseChannel");
                    // A missing extra becomes "", which setReleaseChannelAdbOverride treats as
                    // removing the override, so getReleaseChannel falls back to the config-based
                    // lookup.
                    if (channel == null) channel = "";
                    mPrefs.setReleaseChannelAdbOverride(channel);
                    break;
                }
            }
        }

        @Override
        protected void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(CHECK);
            filter.addAction(DELAPKS);
            filter.addAction(SET_RELEASE_CHANNEL);
        }
    };

    /**
     * Preferences that hold the release-channel override read by checkDownloadUpgrade when
     * building the versions url.
     */
    @NonNull
    private final MyPrefs mPrefs;

    // ACCESS ONLY WHILE SYNCED ON ML
    private static class MustLock {
        /**
         * Counts settings queries started by checkDownloadUpgrade. onWifiConnected starts a check
         * only while this is 0, so a plain wifi connection triggers at most the first check; this
         * class only ever increments it.
         */
        int attempts = 0;

        /** -1 unknown or 0 - 100 **/
        int downloadPercent = -1;

        /**
         * Values set in this class: 1 while the settings query runs, 3 while the apk downloads, 2
         * when already up to date, and 5 when an apk is downloaded or already present. Failures
         * and wake-lock expiry set 0, and so does any call that finds the check already in
         * progress. Waiting for wifi sets 1.
         */
        int upgradeState = 0;

        /**
         * Set when a query starts and cleared only by done(), so it stays non-null through the
         * json and apk downloads too.
         */
        @Nullable
        QueryListener queryListener;

        /**
         * Holds the versions json download first, then is replaced by the apk download. Each
         * callback compares its own download to this field and ignores itself when they differ, so
         * callbacks from a finished or replaced download cannot change state.
         */
        @Nullable
        AsyncFileDownload download;
    }

    /**
     * Last state set under ML; it matches the value in the most recent UPGRADE_STATE_CHANGED
     * broadcast.
     */
    public int getUpgradeState() {
        synchronized (ML) {
            return ML.upgradeState;
        }
    }

    public BUpgradeManagerApp(@NonNull Context context) {
        super(context);
        mPrefs = new MyPrefs(context);
    }

    /**
     * Asks the package manager for this app's own package info. Any exception, such as the package
     * not being found, is printed and turned into defVal.
     */
    public int getVersionCode(int defVal) {
        try {
            Context context = getContext();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return defVal;
        }
    }

    /**
     * Lists the apk base directory and keeps only subdirectories whose names parse as integers. It
     * sorts them numerically and deletes all of them, or all but the highest when keepLatest is
     * true. Example: "12", "9", "tmp" and "105" give the sorted order 9, 12, 105 ("tmp" is
     * skipped), so keepLatest deletes 9 and 12 and keeps 105. A string sort would have put "105"
     * first. Plain files and non-numeric directories are never deleted.
     */
    private void deleteApks(boolean keepLatest) {
        File apkBaseDir = BApkUtils.getApkBaseDir();
        L.i("deleteApks keepLatest=", keepLatest, apkBaseDir);

        // A null base dir means storage is not accessible, so nothing is touched.
        if (apkBaseDir == null) {
            L.e("deleteApks FS not accessible");
            return;
        }

        File[] versions = apkBaseDir.listFiles();
        // listFiles returns null on an I/O error or when the path is not a directory; both cases,
        // and an empty directory, return with nothing to do.
        if (versions == null || versions.length <= 0) {
            return;
        }

        Array<File> sorted = new Array<>();
        {
            for (File version : versions) {
                if (!version.isDirectory()) {
                    L.e("deleteApks not a dir", version);
                    continue;
                }
                // Filtering non-numeric names here is required: the comparator unboxes getInt's
                // result and would throw on null.
                if (getInt(version.getName()) == null) {
                    L.e("deleteApks not a num", version);
                    continue;
                }
                sorted.add(version);
            }
            // sort by Integer version
            sorted.sortKeepDups(new Comparator<File>() {
                @Override
                public int compare(@NonNull File lhs, @NonNull File rhs) {
                    // Both names were already checked to parse, so getInt cannot return null here;
                    // ties keep their order through sortKeepDups.
                    return getInt(lhs.getName()).compareTo(getInt(rhs.getName()));
                }
            });
        }

        int n = sorted.size();
        for (int i = 0; i < n; i++) {
            File versionDir = sorted.get(i);
            // After the ascending sort the last entry is the highest version number.
            boolean isLast = i == (n - 1);

            if (keepLatest && isLast) {
                L.i("deleteApks keeping", versionDir);
            } else {
                L.i("deleteApks deleting", versionDir);
                FileHelper.deleteFolder(versionDir);
            }

        }
    }

    /**
     * Returns the apk download percent only while a check is in progress and the value is in
     * 0-100. During the settings query and the json download it is -1, so defVal is returned; once
     * the apk download starts it is 0 until progress events raise it.
     */
    public int getDownloadPercent(int defVal) {
        synchronized (ML) {
            if (ML.queryListener != null || ML.download != null) {
                if (ML.downloadPercent >= 0 && ML.downloadPercent <= 100) { // 0-100 or -1
                    return ML.downloadPercent;
                }
            }
            return defVal;
        }
    }

    /**
     * Runs once the managers have started. Keeping the latest directory leaves the newest
     * downloaded apk in place while removing older ones.
     */
    @Override
    public void onAllStarted() {
        super.onAllStarted();

        // clean up old apks
        deleteApks(true);
    }

    @Override
    protected void onStart() {
        L.i("onStart");
        Context context = getContext();
        // The wifi listener and test receiver are started here and stopped in onStop, so no check
        // can start while the manager is stopped, except through a direct call to
        // checkDownloadUpgrade.
        mWifiManagerListener.start(context);
        mTestReceiver.start(context);
    }

    @Override
    protected void onStop() {
        L.i("onStop");
        mWifiManagerListener.stop();
        mTestReceiver.stop();
    }

    @NonNull
    private final BWifiManager.Listener mWifiManagerListener = new BWifiManager.Listener() {
        @Override
        protected void onWifiWakeLockConnected(@NonNull BWifiWakeLock wakeLock) {
            // Other wake locks share this listener, so identity with APP_CHECK_DOWNLOAD filters
            // out the ones owned elsewhere.
            if (wakeLock == APP_CHECK_DOWNLOAD) {
                L.i("onWifiWakeLockConnected", wakeLock, "check app");
                checkDownloadUpgrade();
            }
        }

        @Override
        protected void onWifiWakeLockExpired(@NonNull BWifiWakeLock wakeLock) {
            if (wakeLock == APP_CHECK_DOWNLOAD) {
                // Ends any check with success and state 0. done() deregisters the wake lock only
                // if a query or download was active.
                done(true, "wifi wakelock expired", 0);
            }
        }

        @Override
        protected void onWifiConnected() {
            synchronized (ML) {
                // Reading attempts and starting the check under one lock keeps two wifi events
                // from both seeing 0; checkDownloadUpgrade's own ML lock re-enters this one.
                if (ML.attempts > 0) {
                    L.i("onWifiConnected already checked");
                } else {
                    L.i("onWifiConnected check app");
                    checkDownloadUpgrade();
                }
            }
        }
    };

    /**
     * The check will ...
     * <ul>
     * <li>Query the BoltAppUserSettings
     * <li>Query the download server
     * <li>Download the app
     * <li>Notify the UI via UPGRADE_STATE_CHANGED
     * </ul>
     * 
     * @return false if the check failed, else true
     */
    public boolean checkDownloadUpgrade() {
        // The whole setup runs under ML. A second call while a query or download is active returns
        // true without starting another check.
        synchronized (ML) {
            if (ML.queryListener != null || ML.download != null) {
                L.i("already in progress");
                return true;
            }

            final int currentVersion = AppEnv.getVersionCode(getContext());
            // A version code of -1 ends the check at once as a failure with state 0; no wake lock
            // has been registered yet.
            if (currentVersion == -1) {
                return done(false, "failed to get versionCode", 0);
            }

            // The versions json always goes to the same private tmp file, so each check overwrites
            // the previous one.
            final File versionFile = StdFileManager.get().getPrivateTmpFile("version.json");
            if (versionFile == null) {
                return done(false, "getTmpFile returned NULL", 0);
            }

            final BWifiManager wm = BWifiManager.get();

            // Each call registers the wake lock again. A result that is not ok ends the check with
            // state 0.
            int result = wm.registerWakeLock(APP_CHECK_DOWNLOAD);
            if (!isResultOk(result)) {
                return done(false, "registerWakeLock FAILED " + BWifiWakeLockResult.toString(result), 0);
            }

            // The lock is registered but wifi is not yet connected, so the check ends with state 1
            // and true. The wake lock stays registered, because done() deregisters only when a
            // query or download was active. When it connects, onWifiWakeLockConnected calls this
            // method again.
            if (!BWifiWakeLockResult.isResultConnected(result)) {
                return done(true, "waiting no wifi connection yet, waiting...", 1);
            }

            String versionsUrl = VERSIONS_URL;
            {
                // A non-null channel is appended as "-" plus the channel, so channel "sky" gives
                // VERSIONS_URL + "-sky"; null keeps the base url. The url is fixed here, before
                // the settings query can change the stored channel.
                String releaseChannel = mPrefs.getReleaseChannel();
                if (releaseChannel != null) {
                    L.i("checkDownloadUpgrade using release channel", releaseChannel);
                    versionsUrl = VERSIONS_URL + "-" + releaseChannel;
                } else {
                    L.i("checkDownloadUpgrade using default release channel (ELEMNT)");
                }
            }
            // Effectively final copy so the anonymous listener below can capture it.
            final String finalVersionsUrl = versionsUrl;

            // Runs when the settings query completes. A failed query (null settings) is only
            // logged, and the versions json download still proceeds.
            ML.queryListener = new QueryListener() {

                @Override
                public void onResult(@Nullable ParseBoltAppUserSettings boltAppUserSettings) {
                    boolean success = boltAppUserSettings != null;
                    L.ie(success, "<< PARSE query ParseBoltAppUserSettings in checkDownloadUpgrade",
                            boltAppUserSettings, ToString.ok(success));

                    if (boltAppUserSettings != null) {
                        // Can change the stored user profile, log level and release channel. The
                        // json callback below reads the profile after this, so a new profile takes
                        // effect in this check, while a new channel only affects the next check's
                        // url.
                        handleBParseBoltAppUserSettings(boltAppUserSettings);
                    }

                    // The callback runs after the synchronized block above has exited, so ML has
                    // to be locked again here.
                    synchronized (ML) {
                        ML.download = new AsyncFileDownload(finalVersionsUrl, versionFile, getContext(), 60 * 1000,
                                new AsyncFileDownload.Observer() {

                                    @Override
                                    public void onDownloadComplete(@NonNull AsyncFileDownload json,
                                            @NonNull File file) {
                                        L.i("<< FW_SERVER onDownloadComplete in checkDownloadUpgrade");
                                        synchronized (ML) {
                                            // If done() already ended this check, for example
                                            // through wake-lock expiry, ML.download is null or a
                                            // different download, and this result is dropped.
                                            if (!json.equals(ML.download)) {
                                                L.w("onDownloadComplete (json)", "unexpected download");
                                                return;
                                            }

                                            L.i("onDownloadComplete (json)", file);
                                            // An unreadable or non-json file gives null and ends
                                            // the check as a failure.
                                            JSONObject jobj = JsonHelper.fromFile(file);
                                            if (jobj == null) {
                                                done(false, "onDownloadComplete (json) JsonHelper.fromFile() returned null",
                                                        0);
                                                return;
                                            }

                                            L.i("======");
                                            L.i(jobj);
                                            L.i("======");

                                            Integer versionCode = null;
                                            String url = null;

                                            StdUserProfile userProfile = cfg().getUserProfile();
                                            // The user profile picks which version and url keys to
                                            // read. DEV reads neither, so versionCode stays null
                                            // and the check ends below as a failure with state 0.
                                            switch (userProfile) {
                                                case DEV: {
                                                    L.w("onDownloadComplete (json)", "user is DEV, nothing to do");
                                                    break;
                                                }
                                                case STD: {
                                                    L.i("onDownloadComplete (json)", "user is STD");
                                                    versionCode = JsonHelper.queryInt(jobj, "std-version");
                                                    url = JsonHelper.queryString(jobj, "std-url");
                                                    break;
                                                }
                                                case BETA: {
                                                    L.i("onDownloadComplete (json)", "user is BETA");
                                                    versionCode = JsonHelper.queryInt(jobj, "beta-version");
                                                    url = JsonHelper.queryString(jobj, "beta-url");
                                                    break;
                                                }
                                                case ALPHA: {
                                                    L.i("onDownloadComplete (json)", "user is ALPHA");
                                                    versionCode = JsonHelper.queryInt(jobj, "alpha-version");
                                                    url = JsonHelper.queryString(jobj, "alpha-url");
                                                    break;
                                                }
                                            }
                                            if (versionCode == null) {
                                                done(false, "onDownloadComplete (json) failed to find version in json",
                                                        0);
                                                return;
                                            }
                                            if (url == null) {
                                                done(false, "onDownloadComplete (json) failed to find url in json", 0);
                                                return;
                                            }

                                            // Only a strictly newer server version continues.
                                            // Example: installed 120 with server 121 proceeds,
                                            // while installed 121 with server 121 ends with state
                                            // 2.
                                            if (currentVersion >= versionCode) {
                                                done(true, "onDownloadComplete (json) already up to date ", 2);
                                                return;
                                            }

                                            final BApk undownloadedApk = BApkUtils.getLatestApk();
                                            // An apk already on disk with a higher version than
                                            // the server's makes a download pointless, so the
                                            // check ends with state 5. An equal version falls
                                            // through to the isFile check below.
                                            if (undownloadedApk != null && undownloadedApk.getVersion() > versionCode) {
                                                done(true, "onDownloadComplete (json) latestApk > version "
                                                        + undownloadedApk, 5);
                                                return;
                                            }

                                            final File dstApk = BApkUtils.getApkFile(versionCode);
                                            // A null destination means the apk storage is not
                                            // accessible.
                                            if (dstApk == null) {
                                                done(false, "onDownloadComplete (json) FS not accessible", 0);
                                                return;
                                            }

                                            // The final apk name is created only by the rename
                                            // after a complete download, so an existing file at
                                            // that name is treated as already downloaded.
                                            if (dstApk.isFile()) {
                                                done(true, "onDownloadComplete (json) already downloaded " + dstApk, 5);
                                                return;
                                            }

                                            // The download writes to a ".tmp" sibling, so a
                                            // partial download never sits at the final name that
                                            // the isFile check above relies on.
                                            final File tmpApk = new File(dstApk.getAbsolutePath() + ".tmp");

                                            // A leftover tmp file from an earlier interrupted
                                            // download is removed first; a failed delete is only
                                            // logged, and the download still starts.
                                            if (tmpApk.exists()) {
                                                if (!tmpApk.delete()) {
                                                    L.w("onDownloadComplete (json) tmp delete failed", tmpApk);
                                                }
                                            }

                                            // Replacing ML.download makes any later json callbacks
                                            // stale; queryListener stays set, so the check still
                                            // counts as in progress.
                                            ML.download = new AsyncFileDownload(url, tmpApk, getContext(), 60 * 1000,
                                                    new AsyncFileDownload.Observer() {
                                                        @Override
                                                        public void onDownloadComplete(
                                                                @NonNull AsyncFileDownload apk, @NonNull File file) {
                                                            synchronized (ML) {
                                                                if (!apk.equals(ML.download)) {
                                                                    L.w("onDownloadComplete (apk) unexpected download");
                                                                    return;
                                                                }

                                                                L.i("<< FW_SERVER onDownloadComplete (apk) in checkDownloadUpgrade");

                                                                // The rename publishes the complete apk under its
                                                                // final name. Cleanup then keeps only the
                                                                // highest-numbered version directory.
                                                                if (tmpApk.renameTo(dstApk)) {
                                                                    deleteApks(true); // Now is a good time to clean up
                                                                                      // old apks
                                                                    done(true, "onDownloadComplete (apk) "
                                                                            + String.valueOf(dstApk), 5);
                                                                } else {
                                                                    done(false,
                                                                            "onDownloadComplete (apk) rename failed "
                                                                                    + String.valueOf(tmpApk) + " "
                                                                                    + String.valueOf(dstApk), 0);
                                                                }
                                                            }
                                                        }

                                                        @Override
                                                        public void onDownloadFailed(@NonNull AsyncFileDownload apk,
                                                                @NonNull AsyncDownloadError error) {
                                                            synchronized (ML) {
                                                                if (!apk.equals(ML.download)) {
                                                                    L.w("onDownloadFailed (apk)", error,
                                                                            "unexpected download");
                                                                    return;
                                                                }

                                                                // An apk download failure ends the check with state
                                                                // 0; the tmp file is left behind and deleted by the
                                                                // next attempt.
                                                                done(false, "onDownloadFailed (apk) " + error, 0);
                                                            }
                                                        }

                                                        @Override
                                                        public void onDownloadProgressChanged(
                                                                @NonNull AsyncFileDownload apk, int downloadPercent) {
                                                            synchronized (ML) {
                                                                if (!apk.equals(ML.download)) {
                                                                    L.w("onDownloadProgressChanged (apk)",
                                                                            downloadPercent, "unexpected download");
                                                                    return;
                                                                }

                                                                L.v("onDownloadProgressChanged (apk)",
                                                                        downloadPercent);
                                                                // Each progress event refreshes the wake lock, whose
                                                                // expiry would otherwise end the check through
                                                                // onWifiWakeLockExpired mid-download.
                                                                wm.refreshWakeLock(APP_CHECK_DOWNLOAD);
                                                                ML.upgradeState = 3;
                                                                ML.downloadPercent = downloadPercent;

                                                                // Every progress event broadcasts, so listeners get
                                                                // state 3 with the new percent each time.
                                                                Listener.notifyUpgradeStateChanged(getContext(),
                                                                        ML.upgradeState, ML.downloadPercent);
                                                            }
                                                        }
                                                    });
                                            L.i(">> FW_SERVER download (apk) in checkDownloadUpgrade");
                                            // Only a successful start moves to state 3 with
                                            // percent 0; a failed start ends the check with state
                                            // 0.
                                            AsyncStartDownloadResult result = ML.download.begin();
                                            if (result.success()) {
                                                L.i("onDownloadComplete (json)", "APK download started");
                                                ML.upgradeState = 3;
                                                ML.downloadPercent = 0;
                                                Listener.notifyUpgradeStateChanged(getContext(), ML.upgradeState,
                                                        ML.downloadPercent);
                                            } else {
                                                done(false, "onDownloadComplete (json) APK download failed to start "
                                                        + result, 0);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onDownloadFailed(@NonNull AsyncFileDownload json,
                                            @NonNull AsyncDownloadError error) {
                                        synchronized (ML) {
                                            // A json failure for the current download ends the
                                            // check with state 0.
                                            if (!json.equals(ML.download)) {
                                                L.w("onDownloadFailed (json) unexpected download");
                                                return;
                                            }
                                            L.e("<< FW_SERVER onDownloadFailed (json) in checkDownloadUpgrade", error);
                                            done(false, "onDownloadFailed (json) " + error, 0);
                                        }
                                    }

                                    @Override
                                    public void onDownloadProgressChanged(@NonNull AsyncFileDownload json,
                                            int downloadPercent) {
                                        synchronized (ML) {
                                            if (!json.equals(ML.download)) {
                                                L.w("onDownloadProgressChanged (json) unexpected download");
                                                return;
                                            }
                                            L.v("<< FW_SERVER onDownloadProgressChanged (json) in checkDownloadUpgrade",
                                                    downloadPercent);
                                            // Json progress only keeps the wake lock alive; the
                                            // state stays 1 and percent stays -1 until the apk
                                            // download starts.
                                            wm.refreshWakeLock(APP_CHECK_DOWNLOAD);
                                        }
                                    }
                                });
                        L.i(">> FW_SERVER download (json) in checkDownloadUpgrade");
                        // The query listener starts the json download; if it fails to start,
                        // done() clears queryListener and the check ends.
                        AsyncStartDownloadResult result = ML.download.begin();
                        if (!result.success()) {
                            done(false, "download failed to start " + result, 0);
                        }
                    }
                }
            };

            L.i(">> PARSE query ParseBoltAppUserSettings in checkDownloadUpgrade");
            // The current profile and log level are passed to the query, which may return settings
            // that differ from them.
            StdUserProfile userProfile = cfg().getUserProfile();
            int logLevel = Logger.getLogLevel();
            // The query runs asynchronously and reports to ML.queryListener, which is already set,
            // so a concurrent call sees the check as in progress.
            ParseBoltAppUserSettings.queryOrCreate(getContext(), userProfile, logLevel, ML.queryListener);
            ML.attempts++;

            // The start of a check broadcasts state 1 with percent -1, so the UI shows an unknown
            // percent until the apk download begins.
            ML.upgradeState = 1;
            ML.downloadPercent = -1;
            Listener.notifyUpgradeStateChanged(getContext(), ML.upgradeState, ML.downloadPercent);
            return true;
        }
    }

    /**
     * Protected accessor for the config manager, used for the user profile and settings in this
     * class.
     */
    @NonNull
    protected StdCfgManager cfg() {
        return StdCfgManager.get();
    }

    /**
     * Single exit for every check path: it logs msg at info or error level depending on success,
     * releases the wake lock if a check was active, clears both in-progress markers, sets the
     * given state with percent -1, and broadcasts. It returns success so callers can write "return
     * done(...)".
     */
    private boolean done(final boolean success, @NonNull String msg, int upgradeState) {
        L.ie(success, "done", msg);
        synchronized (ML) {
            if (ML.queryListener != null || ML.download != null) {
                BWifiManager wm = BWifiManager.get();
                wm.deregisterWakeLock(APP_CHECK_DOWNLOAD);
            }
            ML.queryListener = null;
            ML.download = null;

            ML.upgradeState = upgradeState;
            ML.downloadPercent = -1;

            Listener.notifyUpgradeStateChanged(getContext(), ML.upgradeState, ML.downloadPercent);

            return success;
        }
    }

    /**
     * Set once from StdApp and then reused.
     */
    @SuppressLint("StaticFieldLeak")
    private static BUpgradeManagerApp sInstance;

    @NonNull
    public synchronized static BUpgradeManagerApp get() {
        if (sInstance == null) {
            sInstance = StdApp.getManager(BUpgradeManagerApp.class);
        }
        return sInstance;
    }

    @Nullable
    private static Integer getInt(String str) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void handleBParseBoltAppUserSettings(@NonNull ParseBoltAppUserSettings boltAppUserSettings) {
        // Each block reads the current value, takes the new one from the settings, and logs only
        // when the config setter reports a change. Profile and log level pass the current value as
        // the default the settings fall back to.
        StdCfgManager cfg = cfg();

        {
            StdUserProfile userPropfileOld = cfg.getUserProfile();
            StdUserProfile userPropfileNew = boltAppUserSettings.getStdUserProfile(userPropfileOld);
            if (cfg.setUserProfile(userPropfileNew)) {
                L.i("handleBParseBoltAppUserSettings StdUserProfile", userPropfileOld, "to", userPropfileNew);
            }
        }

        {
            int logLevelOld = Logger.getLogLevel();
            int logLevelNew = boltAppUserSettings.getLogLevel(logLevelOld);
            // In a debug build the server log level is never applied, so local logging stays as
            // configured.
            if (AppEnv.isDebug(getContext())) {
                L.i("handleBParseBoltAppUserSettings debug build ignoring log level setting", logLevelNew);
            } else {
                if (cfg.setUserLogLevel(logLevelNew)) {
                    L.i("handleBParseBoltAppUserSettings LogLevel", logLevelOld, "to", logLevelNew);
                }
            }
        }

        {
            boolean isTodaysPlanSkyOld = cfg.isUserTodaysPlanSky();
            boolean isTodaysPlanSkyNew = boltAppUserSettings.isTodaysPlanSky();
            if (cfg.setUserTodaysPlanSkyPermitted(isTodaysPlanSkyNew)) {
                L.i("handleBParseBoltAppUserSettings isTodaysPlanSkyOld", isTodaysPlanSkyOld, "to",
                        isTodaysPlanSkyNew);
            }
        }

        {
            String releaseChannelOld = cfg.getUserReleaseChannel();
            String releaseChannelNew = boltAppUserSettings.releaseChannel();
            // A null channel is stored as "", which getReleaseChannel treats as unset because it
            // checks for a zero length.
            if (cfg.setUserReleaseChannel(releaseChannelNew != null ? releaseChannelNew : "")) {
                L.i("handleBParseBoltAppUserSettings releaseChannel", releaseChannelOld, "to", releaseChannelNew);
            }
        }
    }

    /**
     * Preferences stored under the name "BUpgradeManagerApp", holding only the release-channel
     * override.
     */
    private static class MyPrefs extends Prefs {

        @NonNull
        final static String KEY_ADB_OVERRIDE_REL_CHANNEL = "releaseChannel";

        MyPrefs(@NonNull Context context) {
            super(context, "BUpgradeManagerApp");
        }

        /**
         * The release channel used to pick the versions file, or null for the default one.
         */
        @Nullable
        String getReleaseChannel() {
            // Precedence: the stored override, then a non-empty configured channel, then "sky"
            // when the today's-plan-sky flag is set, then "bolt" for a Bolt build type, and
            // otherwise null for the base url. Example: no override, an empty config channel and
            // the sky flag set give "sky".
            String str;

            // ADB Override
            str = getString(KEY_ADB_OVERRIDE_REL_CHANNEL);
            // Any stored override wins, since setReleaseChannelAdbOverride never stores an empty
            // string.
            if (str != null) {
                return str;
            }

            StdCfgManager cfg = StdCfgManager.get();

            str = cfg.getUserReleaseChannel();
            if (str.length() > 0) {
                return str;
            }

            if (cfg.isUserTodaysPlanSky()) {
                return "sky";
            }

            if (BApplication.BOLT_TYPE.isBolt()) {
                return "bolt";
            }

            return null;
        }

        void setReleaseChannelAdbOverride(@Nullable String releaseChannel) {
            // Null or empty removes the key rather than storing "", so getReleaseChannel's null
            // check sees it as unset.
            if (releaseChannel == null || releaseChannel.isEmpty()) {
                L.i("setReleaseChannelAdbOverride remove, back to default");
                remove(KEY_ADB_OVERRIDE_REL_CHANNEL);
            } else {
                L.i("setReleaseChannelAdbOverride", releaseChannel);
                putString(KEY_ADB_OVERRIDE_REL_CHANNEL, releaseChannel);
            }
        }
    }

    /**
     * Listens for local intents ...
     * <ul>
     * <li>UPGRADE_STATE_CHANGED
     * </ul>
     */
    public static class Listener extends LocalIntentListener {

        /**
         * Action for the local broadcast that carries upgradeState and downloadPercent as
         * integers.
         */
        private static final String UPGRADE_STATE_CHANGED = "com.ralrevio.bolt.service.BUpgradeManagerApp.UPGRADE_STATE_CHANGED";

        @Override
        protected final void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(UPGRADE_STATE_CHANGED);
        }

        @Override
        protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
            switch (action) {
                case UPGRADE_STATE_CHANGED: {
                    // The integers come back in the order notifyUpgradeStateChanged packs them:
                    // state first, percent second.
                    int[] ints = extractIntegers(intent);
                    int upgradeState = ints[0];
                    int downloadPercent = ints[1];
                    onUpgradeStateChanged(upgradeState, downloadPercent);
                    break;
                }
            }
        }

        /**
         * Private and static, so only this class sends state changes; every state change passes
         * through here with the values just set in ML.
         */
        private static void notifyUpgradeStateChanged(@NonNull Context context, int upgradeState, int downloadPercent) {
            L.i("notifyUpgradeStateChanged upgradeState=", upgradeState, "downloadProgress=", downloadPercent);
            sendLocalBroadcast(context, createIntegerIntent(UPGRADE_STATE_CHANGED, upgradeState, downloadPercent));
        }

        /** Called when the app upgradeState changes or the download progress changes */
        protected void onUpgradeStateChanged(int upgradeState, int downloadPercent) {
        }

    }
}
