/*
 * Collects log files from a log folder, zips them into timestamped archives in a private temporary
 * folder, and uploads them one at a time as multipart POST requests to a cloud endpoint tied to
 * the current CloudId. A registration starts when a workout ends or when a caller asks for one,
 * and it goes ahead only when the user log level is 2 and a CloudId exists. ZipLogsTask zips in
 * the background, splits oversized archives again, and hands each finished archive to UploadQueue.
 * UploadQueue holds an in-memory map plus a Prefs-backed JSON copy, so pending uploads survive a
 * restart. checkStartNextCloudLogUpload picks an item when the network allows, UploadTask sends
 * it, and the queue's onUploadFinished removes it and starts the next.
 */
package com.ralrevio.support.cloud;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.android.AppEnv;
import com.ralrevio.common.android.Prefs;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.intents.WifiIntentListener;
import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.io.ZipHelper;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.LogcatFileSaver;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.net.HttpURLConnectionFactory;
import com.ralrevio.common.net.MultipartUtility;
import com.ralrevio.common.net.NetworkChecker;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.database.StdDeviceIdManager;
import com.ralrevio.support.database.StdFileManager;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.stdworkout.StdWorkoutId;
import com.ralrevio.support.stdworkout.StdWorkoutLiveStateManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.OverridingMethodsMustInvokeSuper;

import org.json.JSONException;
import org.json.JSONObject;

public class StdCloudLogUploadManager extends StdManager {

    private static final String TAG = "StdCloudLogUploadManager";

    /**
     * Name of an SD config file; checkStartNextCloudLogUpload checks whether it exists on every
     * call and passes that flag to NetworkChecker.isNetworkAvailable, so adding or removing the
     * file changes behaviour without a restart.
     */
    @NonNull
    private static final String cfg_CLOUD_LOG_UPLOAD_WIFI_ONLY = "cfg_StdCloudLogUploadManager_WifiOnly";

    /**
     * Uploads logs from a given folder rather than mLogFolder, with no workout id. The arguments
     * shift position: runnrModel becomes the uploaded app_name, productName is used only in the
     * zip file name, and runnrFirmwareVersion replaces the app version name as the reported
     * version.
     */
    public void registerRnnrLogUploadToCloud(@NonNull String zipLogFolderPath,
                                             @NonNull String runnrModel, @NonNull String runnrFirmwareVersion,
                                             @NonNull String productName, int cruxSyncType) {
        registerLogUploadToCloud(null, zipLogFolderPath, runnrModel, runnrFirmwareVersion, productName, cruxSyncType);
    }

    /**
     * The different states of the StdCloudLogUploadManager.
     */
    public enum StdCloudLogUploadState {
        /**
         * Only setLogState writes these states; callers read them through getCloudLogUploadState,
         * and registerLogUploadToCloud refuses new work while the state is ZIPPING.
         */
        FS_ERR, LOADING, NO_LOGS, NO_WIFI, READY, SEND_ERR, SENDING_LOG, SENDING_RECORD, SENT, TOO_BIG, WAIT_WIFI, ZIP_ERR, ZIPPING;

        /**
         * Marks the four working states (loading, zipping and the two sending states) as in
         * progress. Every other constant is a resting or error state.
         */
        public boolean isInProgress() {
            switch (this) {
                case LOADING:
                case SENDING_LOG:
                case SENDING_RECORD:
                case ZIPPING:
                    return true;
                case FS_ERR:
                case NO_LOGS:
                case NO_WIFI:
                case WAIT_WIFI:
                case READY:
                case SEND_ERR:
                case SENT:
                case TOO_BIG:
                case ZIP_ERR:
                    return false;
                default:
                    // Reached only if a constant is added to the enum without a case above; it
                    // asserts through Logger and reports not in progress.
                    Logger.assert_(this);
                    return false;
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private static StdCloudLogUploadManager sInstance;

    /**
     * @return a Singleton instance of the StdCloudLogUploadManager.
     */
    @NonNull
    public static synchronized StdCloudLogUploadManager get() {
        // Lazily fetched from StdApp's manager registry instead of being constructed here;
        // synchronized so that concurrent first callers all see the same instance.
        if (sInstance == null) {
            sInstance = StdApp.getManager(StdCloudLogUploadManager.class);
        }
        return sInstance;
    }

    /**
     * Starts as READY. Both the background zip code and the main-thread callbacks change it,
     * always through setLogState.
     */
    @NonNull
    private StdCloudLogUploadState mCloudLogUploadState = StdCloudLogUploadState.READY;

    /**
     * Created in the constructor, whose UploadQueue immediately loads persisted entries, so
     * uploads left over from an earlier run are already queued before onStart.
     */
    @NonNull
    private final UploadQueue mUploadQueue;

    /**
     * Null until onAllStarted. Registration falls back to this folder when no path is given and
     * reports FS_ERR while it is still null. Failed or oversized archives are moved or copied back
     * here.
     */
    @Nullable
    private File mLogFolder;

    /**
     * Null until onAllStarted; zip files are built here, and registration reports NO_LOGS when it
     * is null.
     */
    @Nullable
    private File mTmpFolder;

    public StdCloudLogUploadManager(@NonNull Context context) {
        super(context);
        mUploadQueue = new UploadQueue(context);
    }

    //
    // StdManager
    //

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStart() {
        Log.i(TAG, "onStart");

        final Context context = getContext();

        // A Wi-Fi connection reloads the queue from prefs and tries to start an upload, which is
        // how RETRY_LATER items get resent.
        mWifiIntentListener.start(context);

        // The end of a live workout triggers a log registration for that workout.
        mStdWorkoutLiveStateManagerListener.start(context);
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStop() {
        Log.i(TAG, "onStop");

        // Stops new triggers only; zip or upload tasks that are already running are not cancelled
        // here.
        mWifiIntentListener.stop();

        mStdWorkoutLiveStateManagerListener.stop();
    }

    @Override
    public void onAllStarted() {
        final StdFileManager stdFileManager = StdFileManager.get();
        // Folders are resolved only once all managers have started; until then both stay null and
        // any registration stops early with FS_ERR or NO_LOGS.
        mLogFolder = stdFileManager.getLogFolder();
        mTmpFolder = stdFileManager.getPrivateTmpFolder();
    }

    @NonNull
    private final WifiIntentListener mWifiIntentListener = new WifiIntentListener() {
        @Override
        protected void onNetworkConnected(@NonNull NetworkInfo networkInfo, @Nullable String bssid,
                                          @Nullable WifiInfo wifiInfo) {
            Log.i(TAG, "<< WifiIntentListener onNetworkConnected");

            // Rebuilds the live queue from the persisted JSON first, so items kept for retry come
            // back before the start attempt.
            populateQueueFromPrefs();
            checkStartNextCloudLogUpload();
        }
    };

    @NonNull
    private final StdWorkoutLiveStateManager.Listener mStdWorkoutLiveStateManagerListener = new StdWorkoutLiveStateManager.Listener() {

        @Override
        protected void onNotLive(@NonNull StdWorkoutId lastStdWorkoutId) {
            Log.i(TAG, "<< StdWorkoutLiveStateManager onNotLive", lastStdWorkoutId);

            // Upload logs as soon as the workout ends
            registerLogUploadToCloud(lastStdWorkoutId, null, StdDeviceIdManager.get().getProductName(), null);
        }
    };

    /**
     * Starts the next queued upload if the network allows it and no upload is running.
     */
    protected void checkStartNextCloudLogUpload() {
        // Re-read on every call so that the Wi-Fi-only requirement follows the current config
        // file.
        final boolean cfgWifiOnlyExists = StdFileManager.isSdCfgFileExists(cfg_CLOUD_LOG_UPLOAD_WIFI_ONLY);
        if (!NetworkChecker.isNetworkAvailable(getContext(), cfgWifiOnlyExists)) {
            // Logs will be uploaded when wifi is connected
            Log.i(TAG, "checkStartNextCloudLogUpload no network available cfgWifiOnlyExists is", cfgWifiOnlyExists);
        } else if (mUploadQueue.mCurrentItem != null) {
            // Already uploading an item
            Log.i(TAG, "checkStartNextCloudLogUpload task already running");
        } else if (mUploadQueue.size() > 0) {
            // No upload in progress and there are pending upload(s)
            Log.i(TAG, "checkStartNextCloudLogUpload starting next task");
            // mLiveQueue is a HashMap, so the item chosen is the first one in hash order, not the
            // oldest one added.
            mUploadQueue.mCurrentItem = mUploadQueue.mLiveQueue.values().iterator().next();
            // mCurrentItem is set before the task starts, so any call made before
            // UploadQueue.onUploadFinished clears it takes the already-uploading branch.
            mUploadQueue.mCurrentItem.upload();
        } else {
            // No upload in progress and there are no pending upload(s)
            Log.i(TAG, "checkStartNextCloudLogUpload no more tasks === uploads complete ===");
            // READY and the wake-lock release happen only here, when no upload is running and the
            // queue is empty.
            setLogState(StdCloudLogUploadState.READY, 0);
            registerWakeLock(false);
        }
    }

    @NonNull
    protected String getAppToken() {
        return StdDeviceIdManager.get().getAppToken();
    }

    @NonNull
    protected StdCloudLogUploadState getCloudLogUploadState() {
        return mCloudLogUploadState;
    }

    protected void populateQueueFromPrefs() {
        mUploadQueue.populateFromPrefs();
    }

    protected void registerLogUploadToCloud(@Nullable StdWorkoutId stdWorkoutId, @Nullable String logFolderPath,
                                            @NonNull String productName,
                                            @Nullable String productNameForFileName) {

        // Passes no firmware version, so ZipLogsTask reports the app's own version name; the sync
        // type is 2.
        registerLogUploadToCloud(stdWorkoutId, logFolderPath, productName, null, productNameForFileName, 2);
    }

    /**
     * Responsible for zipping and queuing logs to be uploaded to the Cloud.
     * <p>
     * If more than one log file is ready to upload we zip them together
     */
    protected void registerLogUploadToCloud(@Nullable StdWorkoutId stdWorkoutId, @Nullable String logFolderPath,
                                            @NonNull String productName, @Nullable String firmwareVersion,
                                            @Nullable String productNameForFileName, int cruxSyncType) {

        // Rejects a second registration while a zip task reports ZIPPING; the existing zip task
        // goes on unaffected.
        if (getCloudLogUploadState() == StdCloudLogUploadState.ZIPPING) {
            Log.e(TAG, "registerLogUploadToCloud currently zipping logs");
            return;
        }

        final int userLogLevel = StdCfgManager.get().getUserLogLevel();
        // Level 2 is the value getLogLevel names Verbose; any other user level skips the upload
        // completely.
        if (userLogLevel != 2) {
            Log.e(TAG, "registerLogUploadToCloud user log level not verbose");
            return; // Only upload logs when user level is verbose
        }

        // The CloudId is captured now and stored in every Upload built from this registration, so
        // the queued items keep this server type, user id and token.
        final CloudId currentCloudId = CloudId.getCurrent(getContext());
        if (currentCloudId == null) {
            // We can only upload to cloud if we know the cloudId
            Log.e(TAG, "registerLogUploadToCloud no CloudId can't upload to cloud without");
            return;
        }

        final File logFolder = logFolderPath == null ? mLogFolder : new File(logFolderPath);
        // For example, a product name of "Model A" gives "Model-A", which becomes the suffix of
        // the zip file name.
        final String runnrForFileName = productNameForFileName == null ? StdDeviceIdManager.get().getProductName().replace(" ",
                "-") : productNameForFileName;

        if ((logFolder == null) || (runnrForFileName == null)) {
            // Can't generate .zip file name without runnr name
            Log.e(TAG, "registerLogUploadToCloud onSaveLogFileComplete FS ERROR");
            setLogState(StdCloudLogUploadState.FS_ERR, 0);
            registerWakeLock(false);

            return;
        }

        // Get all the existing log files
        final File[] existingLogFiles = logFolder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                if (filename != null) {
                    if (!filename.toLowerCase().endsWith(".gz")) {
                        // Ignore .gz files
                        return true; // Include the name in listing
                    }
                }
                return false;
            }
        });

        // listFiles returns null when the folder is not a directory or cannot be read; that case
        // is reported as NO_LOGS.
        if (existingLogFiles == null) {
            Log.e(TAG, "registerLogUploadToCloud logFilesUFiltered null");
            setLogState(StdCloudLogUploadState.NO_LOGS, 0);
            registerWakeLock(false);

            return;
        } else {
            final List<File> existingLogFilesList = new ArrayList<>();

            for (File fileToAdd : existingLogFiles) {
                // Top-level files are taken as they are. A subdirectory contributes its direct
                // children without the .gz filter, and only one level deep.
                if (fileToAdd == null) {
                    Log.e(TAG, "registerLogUploadToCloud log file location null");
                } else if (fileToAdd.isFile()) {
                    // Its a real file so its good to zip
                    existingLogFilesList.add(fileToAdd);
                } else if (fileToAdd.isDirectory()) {
                    // Get all files from the directory structure since the file is a directory
                    final File[] allFilesInDir = fileToAdd.listFiles();
                    // An empty or unreadable subdirectory is deleted, and the result of the delete
                    // is logged.
                    if ((allFilesInDir == null) || (allFilesInDir.length == 0)) {
                        Log.v(TAG, "registerLogUploadToCloud no files in directory", allFilesInDir,
                                fileToAdd.delete());
                    } else {
                        // Found files in the directory structure so its good to zip
                        existingLogFilesList.addAll(Arrays.asList(allFilesInDir));
                    }
                }
            }

            // Reached when every entry was a null, an empty directory or neither a file nor a
            // directory.
            if (existingLogFilesList.size() == 0) {
                Log.e(TAG, "registerLogUploadToCloud onSaveLogFileComplete no log files found");
                setLogState(StdCloudLogUploadState.NO_LOGS, 0);
                registerWakeLock(false);

                return;
            } else {
                final File privateTmpFolder = mTmpFolder;

                // A missing tmp folder is reported as NO_LOGS rather than FS_ERR.
                if (privateTmpFolder == null) {
                    Log.e(TAG, "registerLogUploadToCloud onSaveLogFileComplete no privateTmpFolder");
                    setLogState(StdCloudLogUploadState.NO_LOGS, 0);
                    registerWakeLock(false);

                    return;
                } else {
                    // Generate name for the .zip file
                    final long currentUtcTimeSecs =
                            (TimeInstant.nowMs() / 1000L) - TimeInstant.now().getOffsetFromUtcSecs();
                    // Builds the base path "<tmp>/yyyy-MM-dd_HH:mm:ss-<product>" from the current
                    // seconds minus the local UTC offset. ZipLogsTask appends "_<set>.gz", and
                    // UploadTask later cuts crashed_at from this name up to its last hyphen.
                    final String zipFileName =
                            privateTmpFolder.getAbsolutePath() + "/" + TimeInstant.fromSecondsSinceRef(currentUtcTimeSecs)
                                    .format("yyyy-MM-dd_HH:mm:ss") + "-" + runnrForFileName;

                    // Called after the file list is built, so the newly started logcat file is not
                    // part of this upload set.
                    LogcatFileSaver.restart(); // Start a new logcat file before zipping all the existing files

                    Log.i(TAG, "registerLogUploadToCloud",
                            existingLogFilesList.size(), "log files found splitting and zipping...");

                    // One zipping task is started; it may create multiple zip files if the result is too large
                    final int noZipFiles = 1;
                    // The list is copied into an array because ZipLogsTask splits it by index
                    // ranges; starting with one set means everything goes into a single archive
                    // unless that archive is too large.
                    new ZipLogsTask(existingLogFilesList.toArray(new File[existingLogFilesList.size()]), productName,
                            firmwareVersion, zipFileName,
                            noZipFiles, currentCloudId, stdWorkoutId, cruxSyncType).execute();  // Zip the files and then add to queue
                }
            }
        }
    }

    /**
     * Updates the current StdCloudLogUploadState.
     */
    protected void setLogState(@NonNull StdCloudLogUploadState state, int autoClearState) {
        // The only writer of mCloudLogUploadState; subclasses can override this to react to state
        // changes.
        mCloudLogUploadState = state;
    }

    /**
     * Optional wake lock hook, acquired on upload request and released when uploads finish.
     *
     * @return true if wake lock successfully acquired.
     */
    protected boolean registerWakeLock(boolean acquire) {
        // The base hook always succeeds, so UploadTask's wake-lock check can fail only in a
        // subclass that overrides this.
        return true;
    }

    //
    // Inner classes
    //

    /**
     * Zips all the log files together and queues the zip files for upload.
     * <p>
     * Zip files larger than 10000kB are split into smaller sets and zipped again.
     */
    @SuppressLint("StaticFieldLeak")
    private class ZipLogsTask extends AsyncTask<Void, Void, Void> {

        private static final String TAG = StdCloudLogUploadManager.TAG + "-ZipLogsTask";

        @NonNull
        private final File[] mLogFiles;

        @NonNull
        private final String mProductName;

        @Nullable
        private final String mCurrentFirmware;

        /**
         * Not final: doInBackground strips a trailing ".gz" before adding set numbers, which
         * matters when a split task is given the path of an oversized archive.
         */
        @NonNull
        private String mZipFileName;

        /**
         * Clamped in doInBackground to the number of log files, so a set count larger than the
         * file count cannot produce extra empty sets.
         */
        private int mNumberUploadSets;

        @NonNull
        private final CloudId mCloudId;

        @Nullable
        private final StdWorkoutId mStdWorkoutId;
        private final int mCruxSyncType;

        ZipLogsTask(@NonNull File[] logFiles, @NonNull String productName, @Nullable String currentFirmware,
                    @NonNull String zipFileName, int numberUploadSets,
                    @NonNull CloudId cloudId, @Nullable StdWorkoutId stdWorkoutId, int cruxSyncType) {
            mLogFiles = logFiles;
            mProductName = productName;
            mCurrentFirmware = currentFirmware;
            mZipFileName = zipFileName;
            mNumberUploadSets = numberUploadSets;
            mCloudId = cloudId;
            mStdWorkoutId = stdWorkoutId;
            mCruxSyncType = cruxSyncType;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Split the log files into upload sets

            final List<File[]> uploadSets = new ArrayList<>();

            // Set at the start of the background work; registerLogUploadToCloud checks it to
            // refuse overlapping registrations.
            setLogState(StdCloudLogUploadState.ZIPPING, 0);

            final int numberLogFiles = mLogFiles.length;

            if (mNumberUploadSets > numberLogFiles) {
                mNumberUploadSets = numberLogFiles;
            }

            // Files per set are rounded up; for example, 5 files in 3 sets gives 2 per set and the
            // ranges [0,2), [2,4) and [4,5).
            final int logFilesPerUpload = (int) Math.ceil((double) numberLogFiles / (double) mNumberUploadSets);

            for (int setNum = 0; setNum < mNumberUploadSets; setNum++) {
                final int firstFileIndex = setNum * logFilesPerUpload;
                // The min() caps the last range at the end of the array, so the final set can be
                // smaller than logFilesPerUpload.
                final int lastFileIndex = firstFileIndex + Math.min(numberLogFiles - firstFileIndex, logFilesPerUpload);
                // Both indices are clamped to the array length so that copyOfRange never gets a
                // start index past the end.
                final int adjustedLastFileIndex = lastFileIndex > numberLogFiles ? numberLogFiles : lastFileIndex;
                final int adjustedFirstFileIndex = firstFileIndex > numberLogFiles ? numberLogFiles : firstFileIndex;

                uploadSets.add(
                        Arrays.copyOfRange(mLogFiles, adjustedFirstFileIndex, adjustedLastFileIndex));
            }

            // Zip the data in each of the sets

            for (int setNum = 0; setNum < mNumberUploadSets; setNum++) {
                // Remove the extension if present before adding the set number
                if (mZipFileName.endsWith(".gz")) {
                    // For example, re-splitting "base_1.gz" produces "base_1_1.gz", "base_1_2.gz"
                    // and so on, instead of names with ".gz" in the middle.
                    mZipFileName = mZipFileName.substring(0, mZipFileName.lastIndexOf(".gz"));
                }
                final File zipFile = new File(mZipFileName + "_" + (setNum + 1) + ".gz");

                // A leftover archive with the same name is removed first; a failed delete is only
                // logged.
                if (zipFile.isFile()) {
                    if (!zipFile.delete()) {
                        Log.w(TAG, "doInBackground zip delete FAILED", zipFile);
                    }
                }

                final File[] logFiles = uploadSets.get(setNum);

                Log.i(TAG, "doInBackground zipping...");

                // The outcome of each set is handled in this listener: a failure, a re-split or a
                // queued upload.
                ZipHelper.zipFiles(logFiles, zipFile, new ZipHelper.Listener() {
                    @Override
                    public void onZipComplete(@Nullable File createdZipFile) {
                        // A null file means zipping failed; the original log files stay in place
                        // and the queue still moves on to any pending upload.
                        if (createdZipFile == null) {
                            Log.e(TAG, "onZipComplete zipFiles FAILED");
                            setLogState(StdCloudLogUploadState.ZIP_ERR, 0);
                            registerWakeLock(false);
                            checkStartNextCloudLogUpload();
                        } else {
                            final long lenBytes = createdZipFile.length();
                            final float lenkB = lenBytes / 1000f;

                            Log.i(TAG, "onZipComplete zip file size ", lenkB, "KB");

                            // Sizes are in decimal kilobytes (bytes / 1000), so a 10,000,001-byte
                            // archive is 10000.001 kB and counts as too large.
                            if (lenkB > MAX_UPLOADED_FILE_SIZE_KB) {
                                // The file is not ready for upload yet
                                setLogState(StdCloudLogUploadState.ZIP_ERR, 0);

                                // A single file cannot be split any further, so the original log
                                // is deleted and its archive is copied into the log folder as a
                                // .gz file, which later registrations skip; nothing is queued for
                                // upload.
                                if (logFiles.length == 1) {
                                    final File originalFile = logFiles[0];

                                    if (originalFile == null) {
                                        Log.e(TAG, "onZipComplete original file null");
                                    } else {
                                        Log.i(TAG, "onZipComplete delete result", originalFile.delete(),
                                                "original file", originalFile);

                                        final String newLocation = mLogFolder.getAbsolutePath() + "/" + createdZipFile.getName();
                                        FileHelper.copyFile(createdZipFile, new File(newLocation));

                                        Log.i(TAG, "onZipComplete delete result", createdZipFile.delete(), "original file", zipFile);
                                    }
                                } else {
                                    Log.i(TAG, "onZipComplete delete result", createdZipFile.delete(), "original file", zipFile);
                                    // Restart the zipping task and split the logs in sets of max size
                                    final int filePieceCount = (int) Math.ceil(lenkB / MAX_UPLOADED_FILE_SIZE_KB);
                                    new ZipLogsTask(logFiles, mProductName, mCurrentFirmware, zipFile.getAbsolutePath(), filePieceCount, mCloudId, mStdWorkoutId, mCruxSyncType).execute();
                                }
                            } else {
                                // The file is ready for upload
                                for (File logFile : logFiles) {
                                    Log.i(TAG, "onZipComplete delete result", logFile.delete(), "original file",
                                            logFile);
                                }

                                // A firmware version passed at registration takes the place of the
                                // app's version name; UploadTask later splits this string at its
                                // last dot.
                                final String appVersion = (mCurrentFirmware == null) ? AppEnv.getVersionName(getContext()) : mCurrentFirmware;
                                // The level reported is the Logger's current level, named by
                                // getLogLevel, not the user level checked at registration.
                                final String logLevelString = getLogLevel(Logger.getLogLevel());
                                final Upload toAdd = new Upload(createdZipFile, mProductName, appVersion, logLevelString, mStdWorkoutId, mCloudId, mCruxSyncType);

                                // Adding the item also persists it, so it survives a restart even
                                // if the upload never starts.
                                mUploadQueue.add(new UploadLogItem(toAdd));

                                setLogState(StdCloudLogUploadState.READY, 0);
                                // Acquired for each queued archive; checkStartNextCloudLogUpload
                                // releases it once the queue drains.
                                registerWakeLock(true);

                                checkStartNextCloudLogUpload();
                            }
                        }
                    }
                });
            }

            return null;
        }
    }

    /**
     * Uploads a single zipped log file to the cloud.
     */
    @SuppressLint("StaticFieldLeak")
    private class UploadTask extends AsyncTask<Void, Void, Integer> {

        private static final String TAG = StdCloudLogUploadManager.TAG + "-UploadTask";

        @NonNull
        private final Upload mUpload;

        UploadTask(@NonNull Upload upload) {
            mUpload = upload;
        }

        @Override
        @Nullable
        protected Integer doInBackground(Void... voids) {
            Log.i(TAG, "doInBackground");

            // A refused wake lock returns RETRY_LATER, which keeps the item's persisted entry for
            // a later Wi-Fi reload.
            if (!registerWakeLock(true)) {
                Log.i(TAG, "doInBackground registerWakeLock FAILED");
                setLogState(StdCloudLogUploadState.NO_WIFI, 0);

                return UPLOAD_RETRY_LATER;
            }

            // This one-argument check ignores the Wi-Fi-only config file that
            // checkStartNextCloudLogUpload passes.
            if (NetworkChecker.isNetworkAvailable(getContext())) {
                setLogState(StdCloudLogUploadState.SENDING_LOG, 0);

                HttpURLConnection connection = null;

                final CloudServerType cloudServerType = mUpload.mCloudId.getCloudServerType();

                // We have to provide app version AND build version in 2 different fields
                String appVersion = mUpload.mApplicationVersion;
                String buildVersion = "";
                // For example, "1.2.345" splits into app "1.2" and build "345"; a string with no
                // dot, or with its only dot at index 0, stays whole with an empty build.
                final int idx = mUpload.mApplicationVersion.lastIndexOf(".");
                if (idx > 0) {
                    appVersion = mUpload.mApplicationVersion.substring(0, idx);
                    buildVersion = mUpload.mApplicationVersion.substring(idx + 1);
                }

                int serverResponseCode = 0;

                // Defaults to IO_EXCEPTION, so every caught exception except
                // MalformedURLException, and every non-200 response, ends up with this code.
                int uploadResult = UPLOAD_IO_EXCEPTION;

                try {
                    // The endpoint depends on the server type stored in the CloudId, the sync type
                    // and the CloudId itself.
                    final URL url = new URL(cloudServerType.getLogUploadUrl(mUpload.mSyncType, mUpload.mCloudId));
                    connection = HttpURLConnectionFactory.create(url, "POST");
                    // Both timeouts are in milliseconds, which allows 200 seconds to connect and
                    // 200 seconds between reads.
                    connection.setConnectTimeout(200000);
                    connection.setReadTimeout(200000);
                    connection.setDoOutput(true);
                    connection.setDoInput(true);

                    connection.setRequestProperty("WF-USER-TOKEN", mUpload.mCloudId.getAccessToken());

                    // The same boundary string must appear in the Content-Type header and in
                    // MultipartUtility, or the server cannot split the body into parts.
                    final String boundary = "*****";
                    connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.setRequestProperty("Accept", "application/json");
                    final DataOutputStream dos = new DataOutputStream(connection.getOutputStream());

                    final MultipartUtility multipartUtility = new MultipartUtility(dos, boundary);
                    multipartUtility.addFileBody("file", mUpload.mZippedLogFile);
                    multipartUtility.addStringBody("app_name", mUpload.mProductName);

                    // Both operands are booleans, so the non-short-circuit | gives the same result
                    // as ||.
                    if ((mUpload.mSyncType == 2) | (mUpload.mSyncType == 1)) {
                        // Sync types 1 and 2 send app and build version separately along with the log level;
                        // other types send the crash time taken from the file name
                        multipartUtility.addStringBody("app_version", appVersion);
                        multipartUtility.addStringBody("build_version", buildVersion);
                        multipartUtility.addStringBody("log_level", mUpload.mLogLevel);
                    } else {
                        // Joins the parts back together, so "1.2.345" is sent whole; a version
                        // with no dot gets a trailing dot, as in "12.".
                        multipartUtility.addStringBody("app_version", appVersion + "." + buildVersion);
                        // The text before the last hyphen of the archive name, which begins with
                        // the timestamp written at registration.
                        multipartUtility.addStringBody("crashed_at", mUpload.mZippedLogFileName.substring(0,
                                mUpload.mZippedLogFileName.lastIndexOf("-")));
                    }

                    // The multipart body is completed before getResponseCode reads the server's
                    // reply.
                    multipartUtility.finish();

                    serverResponseCode = connection.getResponseCode();

                    // Only exactly 200 counts as success; any other status, including other 2xx
                    // codes, is treated as an I/O failure.
                    if (serverResponseCode == HttpURLConnection.HTTP_OK) {
                        Log.i(TAG, "doInBackground rspCode", serverResponseCode, "OK");

                        uploadResult = UPLOAD_SUCCESS;

                        // The response JSON is only logged; nothing in it changes the result.
                        final JSONObject json = JsonHelper.fromStream(connection.getInputStream(), true);
                        Log.i(TAG, "doInBackground ========");
                        Log.i(TAG, json);
                        Log.i(TAG, "doInBackground ========");
                    } else {
                        String serverResponseMessage = connection.getResponseMessage();
                        final JSONObject json = JsonHelper.fromStream(connection.getErrorStream(), true);
                        Log.e(TAG, "doInBackground", serverResponseCode, serverResponseMessage, json);
                        uploadResult = UPLOAD_IO_EXCEPTION;
                    }
                } catch (MalformedURLException e) {
                    Log.e(TAG, "doInBackground MalformedURLException", e);
                    e.printStackTrace();
                    uploadResult = UPLOAD_MALFORMED_URL;
                } catch (final IOException e) {
                    Log.e(TAG, "doInBackground IOException", e);
                    e.printStackTrace();
                } catch (final IllegalStateException e) {
                    Log.e(TAG, "doInBackground IllegalStateException", e);
                    e.printStackTrace();
                } catch (final IllegalArgumentException e) {
                    Log.e(TAG, "doInBackground IllegalArgumentException", e);
                    e.printStackTrace();
                } finally {
                    // Disconnects on every path, including after exceptions.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }

                return uploadResult;
            } else {
                Log.i(TAG, "doInBackground wifi not connected yet, waiting...");
                setLogState(StdCloudLogUploadState.WAIT_WIFI, 0);
                return UPLOAD_RETRY_LATER;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // AsyncTask runs onPostExecute on the main thread, so the queue updates and the next
            // upload start happen there.
            mUploadQueue.onUploadFinished(result);
        }
    }

    private class UploadLogItem {

        private static final String TAG = StdCloudLogUploadManager.TAG + "-UploadLogItem";

        @NonNull
        final Upload mUpload;

        /**
         * Starts at 0 for each new item and is not part of toJson, so items reloaded from prefs
         * begin again at 0.
         */
        int mRetryCount = 0;

        UploadLogItem(@NonNull Upload upload) {
            Log.i(TAG, "UploadLogItem creation by StdLogFileUpload");
            mUpload = upload;
        }

        int getRetryCount() {
            return mRetryCount;
        }

        int incAndGetRetryCount() {
            return ++mRetryCount;
        }

        int getMaxRetries() {
            return MAX_RETRIES;
        }

        void onUploadFinished(int result) {
            if (result == UPLOAD_SUCCESS) {
                // On success the archive is deleted. UploadQueue then drops the persisted entry,
                // so nothing about this upload remains.
                Log.i(TAG, "onUploadFinished OK delete zip file result", mUpload.mZippedLogFile.delete(), "file",
                        mUpload.mZippedLogFile.getAbsolutePath());
                setLogState(StdCloudLogUploadState.SENT, 0);
            } else {
                // Upload failed: move the zip file back into the log folder
                final String newLocation = mLogFolder.getAbsolutePath() + "/" + mUpload.mZippedLogFile.getName();
                // A failed archive goes back into the log folder as a .gz file. Its persisted
                // entry is removed and the .gz filter excludes it, so it is not retried
                // automatically.
                final FileHelper.Result moveResult = FileHelper.move(mUpload.mZippedLogFile, new File(newLocation));

                Log.i("onUploadFinished result", result, "zipFile move result", moveResult);

                setLogState(StdCloudLogUploadState.SEND_ERR, 0);
            }
        }

        @NonNull
        JSONObject toJson() throws JSONException {
            final JSONObject json = new JSONObject();

            json.put("zipFilePath", mUpload.mZippedLogFile.getAbsolutePath());
            json.put("productName", mUpload.mProductName);
            json.put("applicationVersion", mUpload.mApplicationVersion);
            json.put("log_level", mUpload.mLogLevel);
            json.put("cloudUserId", mUpload.mCloudId.getUserId());
            json.put("cloudServerType", mUpload.mCloudId.getCloudServerType().getCode());
            json.put("cloudUserToken", mUpload.mCloudId.getAccessToken());
            json.put("cruxSyncType", mUpload.mSyncType);

            return json;
        }

        void upload() {
            // Each call starts a fresh UploadTask; the caller is responsible for allowing only one
            // at a time through mCurrentItem.
            new UploadTask(mUpload).execute();
        }
    }

    private class UploadQueue {

        @NonNull
        static final String TAG = StdCloudLogUploadManager.TAG + "-UploadQueue";

        /**
         * Keyed by zip file name, so adding an item with the same name replaces the earlier entry.
         */
        @NonNull
        final Map<String, UploadLogItem> mLiveQueue = new HashMap<>();

        /**
         * Non-null from the moment checkStartNextCloudLogUpload starts an upload until
         * onUploadFinished clears it.
         */
        @Nullable
        UploadLogItem mCurrentItem = null;

        @NonNull
        final Prefs mPersistentQueue;

        UploadQueue(@NonNull Context context) {
            // The Prefs store is named after this TAG and holds one JSON string per upload key.
            mPersistentQueue = new Prefs(context, TAG);
            populateFromPrefs();
        }

        void add(@NonNull UploadLogItem item) {
            Log.i(TAG, "add", item);

            final String key = item.mUpload.getKey();
            // The live entry is added first; if JSON serialisation fails, the item exists only in
            // memory and disappears at the next populateFromPrefs.
            mLiveQueue.put(key, item);

            try {
                final String json = item.toJson().toString();
                // The JSON holds the user's access token, so only the key is logged
                Log.i(TAG, "add json", key);
                mPersistentQueue.putString(key, json);
            } catch (JSONException e) {
                Log.e(TAG, "add JSONException", e);
                e.printStackTrace();
            }
        }

        boolean isEmpty() {
            return mLiveQueue.isEmpty();
        }

        /**
         * True for any queued item, not only for the one currently being sent.
         */
        boolean isUploading(@NonNull String key) {
            return mLiveQueue.containsKey(key);
        }

        void onUploadFinished(int result) {
            if (mCurrentItem == null) {
                Log.e(TAG, "onUploadFinished mCurrentItem null");
            } else {
                final String key = mCurrentItem.mUpload.getKey();

                // RETRY_LATER keeps the persisted entry but still removes the item from the live
                // queue; the next Wi-Fi connection's populateFromPrefs brings it back.
                if (result == UPLOAD_RETRY_LATER) {
                    Log.i(TAG, "onUploadFinished", result, "retry later", mCurrentItem);
                } else {
                    // Success and hard failures both delete the persisted entry after the item has
                    // deleted or moved its archive.
                    mCurrentItem.onUploadFinished(result); // handle result

                    Log.i(TAG, "onUploadFinished removing from persistent queue upload result was", result);
                    mPersistentQueue.remove(key);
                }

                mLiveQueue.remove(mCurrentItem.mUpload.getKey());
                mCurrentItem = null;

                // Chains straight into the next upload, or into the READY and wake-lock release
                // when the queue is empty.
                checkStartNextCloudLogUpload();
            }
        }

        void populateFromPrefs() {
            // Clears first, so the live queue ends up matching the persisted entries exactly;
            // items that were never persisted are dropped.
            mLiveQueue.clear();

            final Set<? extends Map.Entry<String, ?>> entries = mPersistentQueue.getPrefs().getAll().entrySet();

            Log.i(TAG, "populateFromPrefs", entries.size(), "persistent entries found");

            for (Map.Entry<String, ?> entry : entries) {
                final Object value = entry.getValue();

                // Values that are not strings are skipped and left in prefs.
                if (value instanceof String) {
                    try {
                        final JSONObject json = new JSONObject((String) value);

                        // The JSON holds the user's access token, so only the key is logged
                        Log.i(TAG, "populateFromPrefs adding by JSON", entry.getKey());

                        final Upload upload = Upload.fromJson(json);

                        // fromJson returns null on any missing or malformed field; such an entry
                        // is neither queued nor removed from prefs.
                        if (upload != null) {
                            // An entry whose archive no longer exists is removed from prefs, so it
                            // is not reloaded again.
                            if (upload.mZippedLogFile.exists()) {
                                final UploadLogItem uploadToAdd = new UploadLogItem(upload);
                                final String key = uploadToAdd.mUpload.getKey();

                                mLiveQueue.put(key, uploadToAdd);
                            } else {
                                Log.e(TAG, "populateFromPrefs Upload item null removing from persistent queue");
                                mPersistentQueue.remove(upload.getKey());
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "populateFromPrefs JSONException", e);
                        e.printStackTrace();
                    }
                }
            }
        }

        int size() {
            return mLiveQueue.size();
        }
    }

    /**
     * Data about a zipped log file to be uploaded.
     */
    private static class Upload {

        @NonNull
        final File mZippedLogFile;

        /**
         * Cached at construction; it serves as the queue key and as the source of crashed_at.
         */
        @NonNull
        final String mZippedLogFileName;

        @NonNull
        final String mProductName;

        @NonNull
        final String mApplicationVersion;

        @NonNull
        final String mLogLevel;

        @Nullable
        final StdWorkoutId mStdWorkoutId;

        @NonNull
        final CloudId mCloudId;

        final int mSyncType;

        Upload(@NonNull File zippedLogFile, @NonNull String productName, @NonNull String applicationVersion, @NonNull String logLevel, @Nullable StdWorkoutId stdWorkoutId, @NonNull CloudId cloudId, int cruxSyncType) {
            mZippedLogFile = zippedLogFile;
            mZippedLogFileName = zippedLogFile.getName();
            mProductName = productName;
            mApplicationVersion = applicationVersion;
            mLogLevel = logLevel;
            mStdWorkoutId = stdWorkoutId;
            mCloudId = cloudId;
            mSyncType = cruxSyncType;
        }

        /**
         * @return unique key for this upload (the zip file name)
         */
        @NonNull
        String getKey() {
            return mZippedLogFileName;
        }

        @Nullable
        static Upload fromJson(@NonNull JSONObject json) {
            // This static nested class logs under the outer class's TAG.
            Log.i(TAG, "fromJson creation by JSON");

            try {
                final String zipFilePath = json.getString("zipFilePath");
                final File zipFile = new File(zipFilePath);
                final String productName = json.getString("productName");
                final String applicationVersion = json.getString("applicationVersion");
                final String logLevelString = json.getString("log_level");
                final int cloudUserId = json.getInt("cloudUserId");
                // The server type is stored as its numeric code by toJson and converted back here.
                final CloudServerType cloudServerType = CloudServerType.fromCode(json.getInt("cloudServerType"));
                final String cloudUserToken = json.getString("cloudUserToken");
                final int cruxSyncType = json.getInt("cruxSyncType");
                // The workout id is always null here because toJson does not save it.
                return new Upload(zipFile, productName, applicationVersion, logLevelString, null,
                        new CloudId(cloudUserId, cloudUserToken, cloudServerType), cruxSyncType);
            } catch (JSONException e) {
                Log.e(TAG, "fromJson JSONException", e);
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Returned by getMaxRetries.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * UploadTask results handled by UploadQueue.onUploadFinished: SUCCESS and the error codes
     * remove the persisted entry, while RETRY_LATER keeps it.
     */
    private static final int UPLOAD_SUCCESS = 0;

    private static final int UPLOAD_MALFORMED_URL = 2;

    private static final int UPLOAD_IO_EXCEPTION = 4;

    private static final int UPLOAD_RETRY_LATER = 7; // No wifi, wifi does not exist, etc

    /**
     * Compared against the archive size in bytes / 1000, and also used as the divisor when working
     * out how many sets to split into.
     */
    private static final int MAX_UPLOADED_FILE_SIZE_KB = 10000;

    //
    // Log Level
    //

    @NonNull
    private static String getLogLevel(int logLevel) {
        // Turns the Logger's numeric level into the name sent as log_level; for example, 4 gives
        // "Info", and values outside 2 to 6 fall through to "Error".
        switch (logLevel) {
            case 2:
                return "Verbose";
            case 3:
                return "Debug";
            case 4:
                return "Info";
            case 5:
                return "Warning";
            case 6:
                return "Error";
        }
        return "Error";
    }

}
