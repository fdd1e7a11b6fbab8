/*
 * Uploads device data over Wi-Fi to a Parse backend and to Amazon S3. It sends zipped crash stack
 * traces, the zipped log folder, and FIT workout files, plus per-session battery stats, spindown
 * results and free-storage figures. Crash, log and workout uploads each keep their own state enum
 * and percent, and each registers its own Wi-Fi wake lock. When Wi-Fi is not connected yet, an
 * upload returns in a waiting state, and the Wi-Fi listener re-enters crash and log uploads once
 * that lock connects. onPoll refreshes the locks of uploads still in progress. Workouts are queued
 * by number in SharedPreferences and uploaded one at a time: each finish or failure calls
 * checkStartNextWorkoutUpload, and a saved workout record starts a log upload linked to it.
 */
package com.ralrevio.bolt.service.sys;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ProgressCallback;
import com.parse.SaveCallback;
import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.btle.BBtleManager;
import com.ralrevio.bolt.service.notif.BNotifManager;
import com.ralrevio.bolt.service.wifi.BWifiManager;
import com.ralrevio.bolt.service.wifi.BWifiWakeLock;
import com.ralrevio.bolt.service.wifi.BWifiWakeLockResult;
import com.ralrevio.common.android.AppEnv;
import com.ralrevio.common.android.BatteryHelper;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.intents.GlobalIntentListener;
import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.io.ZipHelper;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.LogcatFileSaver;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.SpinDown;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.support.cloud.CloudId;
import com.ralrevio.support.cloud.StdCloudLogUploadManager;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.database.StdDeviceIdManager;
import com.ralrevio.support.database.StdFileManager;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.net.StdAmazonHelper;
import com.ralrevio.support.parse.ParseSaver;
import com.ralrevio.support.parse.ParseSpindownResult;
import com.ralrevio.support.parse.ParseUtils;
import com.ralrevio.support.stdprocessors.StdSpinDownProcessor;
import com.ralrevio.support.stdsensors.StdSensorManager;
import com.ralrevio.support.stdworkout.StdFitFile;
import com.ralrevio.support.stdworkout.StdPeriodDao;
import com.ralrevio.support.stdworkout.StdSessionManager;
import com.ralrevio.support.stdworkout.StdWorkoutId;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Singleton manager reached through get(). Its lifecycle hooks start and stop the listeners that
 * feed it, and it plugs into the base class through getAppToken, registerWakeLock and setLogState.
 * Most state fields are plain fields written from upload callbacks and listener events. Only the
 * battery stats are guarded by a lock.
 */
public class BParseManager extends StdCloudLogUploadManager {

    @NonNull
    private static final String TAG = "BParseManager";

    /**
     * One Parse class receives crash records, workout records and log records alike. The records
     * are told apart only by which fields are filled in.
     */
    @NonNull
    private static final String PARSE_CLASS_LOG_FILES = "BoltAppLogFiles";

    /**
     * Holder whose instance ML is the monitor for the per-session battery stats. The START event
     * creates parseBatteryStats, and STOP completes, sends and clears it, both inside synchronized
     * (ML).
     */
    private static class MustLock {
        @Nullable BParseBatteryStats parseBatteryStats;
    }

    @NonNull
    private final MustLock ML = new MustLock();

    @NonNull
    private final StdSpinDownProcessor.Listener mBSpinDownProcessor = new StdSpinDownProcessor.Listener() {

        @NonNull
        private final Logger L = new Logger("BParseManager-BSpinDownProcessorListener");

        @Override
        protected void onSpinDownComplete(int elemAntId, @NonNull SpinDown.SpinDownResult spinDownResult) {
            Log.i(TAG, "onSpinDownComplete", elemAntId, spinDownResult);

            if (BWifiManager.get().hasConfiguredNetworks()) {
                Log.i(TAG, "onSpinDownComplete calling sendOrPin");

                // Each result is tagged with the app's name string resource.
                String elemName = BParseManager.this.getContext().getString(R.string.ELEMNT);
                ParseSpindownResult parseSpindownResult = new ParseSpindownResult(elemName, spinDownResult);
                // Sends now if possible. Results that cannot go out here are picked up later when
                // onWifiConnected calls ParseSpindownResult.resendAllPinned.
                parseSpindownResult.saveInBackgroundOrPin();

            } else {
                Log.i(TAG, "onSpinDownComplete no wifi networks configured, ignoring result");
            }
        }

    };

    /**
     * Failed send attempts per workout number, shared by the S3 upload and the Parse record save.
     * get() returns 0 for a missing key, so the first failure stores 1. The counts live only in
     * memory and are never cleared on success.
     */
    @NonNull
    private final SparseIntArray mWorkoutFailCount = new SparseIntArray();

    //**********************************************************************************************
    // CRASHES
    //**********************************************************************************************

    private enum CrashState {
        READY,          // Ready to scan
        NO_CRASHES,     // No crashes found
        WAITING_WIFI,   // Waiting for wifi
        LOADING,
        SENDING_FILE,
        SENDING_RECORD,
        NO_WIFI,
        IO_ERR,
        ZIPPING,
        ZIP_ERR,
        SEND_FAIL,
        DONE,
        TOO_BIG;

        /**
         * True only while a zip or send callback is still pending. In that case uploadCrashes
         * refuses to start again and onPoll keeps the crash wake lock alive. WAITING_WIFI counts
         * as idle, so the wake-lock-connected callback can call uploadCrashes again and get past
         * the in-progress check.
         */
        boolean isInProgress() {
            switch (this) {
            case DONE:
            case SEND_FAIL:
            case IO_ERR:
            case NO_CRASHES:
            case READY:
            case NO_WIFI:
            case TOO_BIG:
            case WAITING_WIFI:
            case ZIP_ERR:
                return false;
            case LOADING:
            case SENDING_FILE:
            case SENDING_RECORD:
            case ZIPPING:
                return true;
            default:
                // Reached only by a constant missing from both lists above. The assert flags it,
                // and the state is then treated as idle.
                Logger.assert_(this);
                return false;
            }
        }
    }

    /**
     * Upload percent, meaningful only while mCrashState is SENDING_FILE. The progress callback
     * stores at most 99.
     */
    private int mCrashPercent = 0;

    @NonNull
    private CrashState mCrashState = CrashState.READY;

    /**
     * Returns text such as "42%" while the zip file is being sent, otherwise the state name, e.g.
     * "NO_CRASHES" or "WAITING_WIFI".
     */
    @NonNull
    public String getCrashStatus() {
        if (mCrashState == CrashState.SENDING_FILE) {
            return mCrashPercent + "%";
        } else {
            return mCrashState.name();
        }
    }

    /**
     * Zips every crash file, uploads the zip as a ParseFile, then saves a record pointing at it.
     * The crash files are deleted only after both steps succeed. Every exit after a successful
     * wake-lock registration deregisters the lock, except the wait-for-Wi-Fi return and the IO_ERR
     * branch.
     */
    public void uploadCrashes() {
        if (mCrashState.isInProgress()) {
            Log.i(TAG, "uploadCrashes already in progress");
            return;
        }

        // The files are listed before the wake lock is requested, so no lock is taken when there
        // is nothing to send.
        final File[] files = getCrashFiles();

        if (files.length == 0) {
            Log.i(TAG, "uploadCrashes no crashes");
            mCrashState = CrashState.NO_CRASHES;
            return;
        }

        Log.i(TAG, "uploadCrashes", files.length, "crashes");

        final BWifiManager wm = BWifiManager.get();

        // A failed registration ends in NO_WIFI. A registration that succeeds without a connection
        // leaves the lock registered and returns in WAITING_WIFI. When that lock connects,
        // onWifiWakeLockConnected calls uploadCrashes again, which lists the files afresh.
        final int wwlr = wm.registerWakeLock(BWifiWakeLock.PARSE_CRASH_UPLOAD);
        if (BWifiWakeLockResult.isResultOk(wwlr)) {

            if (!BWifiWakeLockResult.isResultConnected(wwlr)) {
                Log.i(TAG, "uploadCrashes wifi not connected yet, waiting...");
                mCrashState = CrashState.WAITING_WIFI;
                return;
            }

        } else {
            Log.w(TAG, "uploadCrashes registerWakeLock FAILED", BWifiWakeLockResult.toString(wwlr));
            mCrashState = CrashState.NO_WIFI;
            return;
        }

        // The temp zip name is fixed, so a leftover zip from an earlier run is removed first. A
        // failed delete is only logged, and zipping proceeds anyway.
        final File zipFile = BFileManager.get().getPrivateTmpFile("crashes.zip");
        if (zipFile != null) {
            if (zipFile.isFile()) {
                if (!zipFile.delete()) {
                    Log.w(TAG, "uploadCrashes zip delete FAILED", zipFile);
                }
            }

            mCrashState = CrashState.ZIPPING;
            // Zipping is asynchronous. The listener receives null when it fails, which ends in
            // ZIP_ERR with the wake lock released.
            ZipHelper.zipFiles(files, zipFile, new ZipHelper.Listener() {
                @Override
                public void onZipComplete(File file) {
                    if (file == null) {
                        mCrashState = CrashState.ZIP_ERR;
                        wm.deregisterWakeLock(BWifiWakeLock.PARSE_CRASH_UPLOAD);
                        return;
                    }

                    // The whole zip is read into memory because ParseFile is built from a byte
                    // array. A read failure is reported the same way as a zip failure.
                    final byte[] data = FileHelper.readBytes(file);
                    if (data == null) {
                        mCrashState = CrashState.ZIP_ERR;
                        wm.deregisterWakeLock(BWifiWakeLock.PARSE_CRASH_UPLOAD);
                        return;
                    }

                    Log.i(TAG, "uploadCrashes log file saved");

                    mCrashState = CrashState.LOADING;

                    Log.i(TAG, "uploadCrashes", data.length / 1000f, "KB");

                    final ParseFile pfile;

                    // The remote name has the form yyyyMMdd.HHmmss.zip, from the local time when
                    // the zip finished.
                    String timestamp = TimeInstant.now().format("yyyyMMdd.HHmmss");
                    final String filename = timestamp + ".zip";

                    // Any exception from the ParseFile constructor is reported as TOO_BIG, and the
                    // upload stops with the lock released.
                    try {
                        pfile = new ParseFile(filename, data);
                    } catch (Exception e) {
                        Log.e(TAG, "uploadCrashes onZipComplete ParseFile Exception", e);
                        mCrashState = CrashState.TOO_BIG;
                        wm.deregisterWakeLock(BWifiWakeLock.PARSE_CRASH_UPLOAD);
                        return;
                    }

                    mCrashState = CrashState.SENDING_FILE;
                    mCrashPercent = 0;
                    // Two-step save: first the file, then a record whose "crash" field references
                    // it. Either failure ends in SEND_FAIL and keeps the crash files on disk, so a
                    // later call sends them again.
                    ParseSaver.saveInBackground(pfile, new SaveCallback() {

                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                ParseObject parseObject = createParseObject(PARSE_CLASS_LOG_FILES);

                                parseObject.put("crash", pfile);

                                mCrashState = CrashState.SENDING_RECORD;

                                ParseSaver.saveInBackground(parseObject, new SaveCallback() {

                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            mCrashState = CrashState.DONE;
                                            // Deletes only the files captured when this upload
                                            // began. Stack traces written during the upload stay
                                            // for the next run.
                                            deleteCrashes(files);
                                        } else {
                                            mCrashState = CrashState.SEND_FAIL;
                                        }

                                        wm.deregisterWakeLock(BWifiWakeLock.PARSE_CRASH_UPLOAD);
                                    }
                                });

                            } else {
                                Log.e(TAG, "uploadCrashes saveInBackground FAILED", e);
                                e.printStackTrace();
                                mCrashState = CrashState.SEND_FAIL;
                                wm.deregisterWakeLock(BWifiWakeLock.PARSE_CRASH_UPLOAD);
                            }
                        }
                    }, new ProgressCallback() {
                        @Override
                        public void done(Integer percentDone) {
                            if (percentDone != null) {
                                // Repeated identical percents are skipped, but 100 always passes.
                                // Since 100 is stored as 99, a stream such as 98, 100, 100 shows
                                // 98% then 99%. "100%" never appears, and completion shows as DONE
                                // instead. Each accepted update also forces the state back to
                                // SENDING_FILE.
                                if (percentDone == 100 || percentDone != mCrashPercent) {
                                    Log.v(TAG, "uploadCrashes", percentDone, "%");

                                    final int newPercentDone = (percentDone == 100) ? 99 : percentDone;

                                    mCrashState = CrashState.SENDING_FILE;
                                    mCrashPercent = newPercentDone;
                                }
                            }
                        }
                    });
                }
            });
        } else {
            mCrashState = CrashState.IO_ERR;
        }
    }

    /**
     * Discards every current crash file without uploading it.
     */
    public void deleteCrashes() {
        Log.i(TAG, "deleteCrashes");
        deleteCrashes(getCrashFiles());
    }

    private void deleteCrashes(@NonNull File[] files) {
        Log.i(TAG, "deleteCrashes", files.length, "files");

        // Each file's delete result is logged separately. A failure does not stop the loop.
        for (File file : files) {
            final boolean res = file.delete();
            Log.ie(TAG, res, "deleteCrashes", file, res ? "OK" : "FAILED");
        }
    }

    /**
     * Returns the crash files, or an empty array when the folder is unavailable or cannot be
     * listed. Callers can therefore always read length without a null check.
     */
    @NonNull
    private File[] getCrashFiles() {
        final File sTmpFolder = BFileManager.getTmpStackTraceFolder();

        if (sTmpFolder == null) {
            Log.e(TAG, "getCrashFiles FS error");
            return new File[0];
        }

        final FilenameFilter filenameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // A plain suffix test: "123.stacktrace" matches, and so does any name merely
                // ending in those letters.
                return filename.endsWith("stacktrace");
            }
        };

        final File[] files = sTmpFolder.listFiles(filenameFilter);
        if (files == null) {
            Log.e(TAG, "getCrashFiles listFiles returned null");
            return new File[0];
        }
        return files;
    }

    //**********************************************************************************************
    // STATE
    //**********************************************************************************************

    private enum WorkoutState {
        READY,          // Ready to upload
        LOADING_FILE,
        EXPORTING,
        WAITING_WIFI,
        SENDING_FILE,
        SENDING_RECORD,
        NO_WIFI,
        NO_WO,
        EXPORT_ERR,
        SEND_FAIL,
        DONE, TOO_BIG;

        /**
         * Same rule as the crash states: true only while an export or send callback is pending.
         * That makes uploadWorkout drop overlapping calls and lets onPoll refresh the workout wake
         * lock. WAITING_WIFI and every end state count as idle.
         */
        boolean isInProgress() {
            switch (this) {
            case EXPORTING:
            case LOADING_FILE:
            case SENDING_FILE:
            case SENDING_RECORD:
                return true;
            case DONE:
            case EXPORT_ERR:
            case SEND_FAIL:
            case NO_WO:
            case NO_WIFI:
            case READY:
            case TOO_BIG:
            case WAITING_WIFI:
                return false;
            default:
                // Flags a constant missing from both lists, then treats it as idle.
                Logger.assert_(this);
                return false;
            }
        }
    }

    /**
     * State of the base-class cloud log upload. It is written only through setLogState and by
     * wake-lock expiry, and onPoll reads it to decide whether to refresh CLOUD_LOG_UPLOAD.
     */
    @NonNull
    private StdCloudLogUploadState mCloudLogUploadState = StdCloudLogUploadState.READY;

    /**
     * Created in onStart and null until then. uploadWorkout and uploadLogToParse both dereference
     * it, so neither may run before onStart.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private StdAmazonHelper mAmazonHelper;

    //**********************************************************************************************
    // PARSE LOGS
    //**********************************************************************************************

    @NonNull
    private StdCloudLogUploadState mParseLogUploadState = StdCloudLogUploadState.READY;

    /**
     * Log upload percent, shown by getLogStatus only in SENDING_LOG. The progress callback maps
     * exactly 100 to 99.
     */
    private int mParseLogUploadPercent = 0;

    /**
     * Returns e.g. "37%" while the zip is going to S3, otherwise the state name such as
     * "WAIT_WIFI".
     */
    @NonNull
    public String getLogStatus() {
        if (mParseLogUploadState == StdCloudLogUploadState.SENDING_LOG) {
            return mParseLogUploadPercent + "%";
        } else {
            return mParseLogUploadState.name();
        }
    }

    /**
     * Unlike the crash and workout isInProgress methods, this counts the wait-for-Wi-Fi state as
     * busy, so a pending log upload reports true here.
     */
    public boolean isUploadingLogs() {
        switch (mParseLogUploadState) {
        case FS_ERR:
        case NO_LOGS:
        case NO_WIFI:
        case SENT:
        case TOO_BIG:
        case READY:
        case SEND_ERR:
        case ZIP_ERR:
            return false;
        case LOADING:
        case SENDING_LOG:
        case SENDING_RECORD:
        case WAIT_WIFI:
        case ZIPPING:
            return true;
        default:
            Logger.assert_(mParseLogUploadState);
            return false;
        }
    }

    /**
     * Starts a log upload not linked to any workout record.
     */
    public void uploadParseLogs() {
        uploadLogToParse(null);
    }

    //**********************************************************************************************
    // WORKOUTS
    //**********************************************************************************************

    private int mWorkoutPercent = 0;

    @NonNull
    private WorkoutState mWorkoutState = WorkoutState.READY;

    /**
     * Persistent set of workouts still to upload, kept across restarts. Each key is the workout
     * number as a decimal string, and its int value is the same number, e.g. key "17" holds 17.
     */
    @NonNull
    private final SharedPreferences mWorkoutUploadQueue;

    /**
     * In READY this reports the queue size, e.g. three stored keys give "3 PENDING". EXPORTING
     * shows a percent, but mWorkoutPercent is only set to 0 during export.
     */
    public String getWorkoutStatus() {
        if (mWorkoutState == WorkoutState.SENDING_FILE) {
            return "SEND " + mWorkoutPercent + "%";
        } else if (mWorkoutState == WorkoutState.EXPORTING) {
            return "EXP " + mWorkoutPercent + "%";
        } else if (mWorkoutState == WorkoutState.READY) {
            return mWorkoutUploadQueue.getAll().size() + " PENDING";
        } else {
            return mWorkoutState.name();
        }
    }

    /**
     * With an empty queue, the most recent workout is queued, and registerWorkoutForUpload starts
     * it. Otherwise the queue is worked from its largest key.
     */
    public void uploadPendingWorkouts() {
        if (mWorkoutUploadQueue.getAll().size() == 0) {
            Log.i(TAG, "uploadPendingWorkouts no workouts found, register latest");
            StdPeriodDao period = StdPeriodDao.queryLastWorkout(StdDeviceIdManager.get().getAppToken(), false);
            // No workout has been recorded, so there is nothing to queue.
            if (period == null) {
                Log.e(TAG, "uploadPendingWorkouts queryLastWorkout returned null");
                return;
            }
            int workoutNum = period.getWorkoutId();
            registerWorkoutForUpload(workoutNum);

        } else {
            Log.i(TAG, "uploadPendingWorkouts pending workouts found");
            checkStartNextWorkoutUpload();
        }
    }

    /**
     * Collects the workout's files, zips them, uploads the zip to S3, then saves a Parse record
     * holding the S3 URL and summary values. Every outcome except the two wake-lock returns ends
     * by calling checkStartNextWorkoutUpload, which drives the queue forward.
     */
    private void uploadWorkout(final int workoutNum) {
        Log.i(TAG, "uploadWorkout");

        // Only one workout uploads at a time. A call made while busy is dropped, but the workout
        // stays in the queue and is reached after the current one finishes.
        if (mWorkoutState.isInProgress()) {
            Log.i(TAG, "uploadWorkout isInProgress");
            return;
        }

        final String appToken = BBtleManager.get().getAppToken();

        final Array<File> files = new Array<>();

        final File fitFolder = StdFileManager.get().getFitFolder();
        if (fitFolder != null) {
            // For every FIT file recorded for this token and workout, the file itself and an
            // optional sibling "<fit path>.csv.zip" are added. A missing FIT file is an error,
            // while a missing .csv.zip is only logged verbosely.
            for (StdFitFile fitFile : StdFitFile.query(fitFolder, appToken, workoutNum)) {
                final File fitPath = fitFile.getFile();
                if (fitPath.exists()) {
                    files.add(fitPath);
                } else {
                    Log.e(TAG, "uploadWorkout", fitPath, "not found");
                }

                final File altitudePath = new File(fitPath.getAbsolutePath() + ".csv.zip");
                if (altitudePath.exists()) {
                    files.add(altitudePath);
                } else {
                    Log.v(TAG, "uploadWorkout", altitudePath, "not found");
                }
            }
        }

        // For example, token "ABC" and workout 17 give "ABC-17.zip".
        final String zipFileName = appToken + "-" + workoutNum + ".zip";

        final File zipFile = BFileManager.get().getPrivateTmpFile(zipFileName);
        final StdPeriodDao workout = StdPeriodDao.queryWorkout(StdDeviceIdManager.get().getAppToken(), workoutNum);

        // A workout with no files, no temp file or no database row is removed from the queue for
        // good and the next one is tried. Each such pass removes one key, so the chain ends once
        // the queue is empty.
        if (files.isEmpty() || zipFile == null || workout == null) {
            if (workout == null) {
                Log.e(TAG, "uploadWorkout StdPeriodDao.queryWorkout() returned null", workoutNum);
            }
            if (zipFile == null) {
                Log.e(TAG, "uploadWorkout FS error");
            }
            if (files.isEmpty()) {
                Log.e(TAG, "uploadWorkout FIT files not found", workoutNum);
            }
            mWorkoutState = WorkoutState.NO_WO;
            unregisterWorkoutForUpload(workoutNum);
            checkStartNextWorkoutUpload();
            return;
        }

        final BWifiManager wm = BWifiManager.get();

        // Waiting for Wi-Fi leaves the workout queued. When the lock connects,
        // onWifiWakeLockConnected does nothing for PARSE_WORKOUT_UPLOAD. The upload is resumed
        // instead by onWifiConnected calling checkStartNextWorkoutUpload.
        final int wwlr = wm.registerWakeLock(BWifiWakeLock.PARSE_WORKOUT_UPLOAD);
        if (BWifiWakeLockResult.isResultOk(wwlr)) {

            if (!BWifiWakeLockResult.isResultConnected(wwlr)) {
                Log.i(TAG, "uploadWorkout wifi not connected yet, waiting...");
                mWorkoutState = WorkoutState.WAITING_WIFI;
                return;
            }

        } else {
            Log.w(TAG, "uploadWorkout registerWakeLock", wwlr);
            mWorkoutState = WorkoutState.NO_WIFI;
            return;
        }

        mWorkoutState = WorkoutState.EXPORTING;
        mWorkoutPercent = 0;
        // A zip failure drops the workout from the queue without retrying and moves on to the next
        // one.
        ZipHelper.zipFiles(files, zipFile, new ZipHelper.Listener() {

            @Override
            public void onZipComplete(File file) {
                if (file == null) {
                    Log.e(TAG, "uploadWorkout ZIP FAILED");
                    mWorkoutState = WorkoutState.EXPORT_ERR;
                    unregisterWorkoutForUpload(workoutNum);
                    checkStartNextWorkoutUpload();
                    return;
                }

                mWorkoutState = WorkoutState.SENDING_FILE;
                mWorkoutPercent = 0;

                Log.i(TAG, "uploadWorkout", file.length() / 1000f, "KB");

                // The token is prefixed again, so with token "ABC" the zip "ABC-17.zip" is stored
                // remotely as "ABC-ABC-17.zip".
                final String remoteFileName = getAppToken() + "-" + file.getName();

                // The S3 upload comes first. Only its URL is recorded in Parse, under
                // "workoutFile_url".
                mAmazonHelper.uploadWorkout(remoteFileName, file, new StdAmazonHelper.Listener() {

                    @Override
                    public void onCompleted(int id, @NonNull String url) {
                        Log.i(TAG, "uploadWorkout onCompleted", url);

                        final ParseObject parseObject = createParseObject(PARSE_CLASS_LOG_FILES);

                        parseObject.put("workoutFile_url", url);
                        parseObject.put("starttime", workout.getStartTime().asDate());
                        // Missing values default to -1.0. Duration is divided by 1000, so a stored
                        // 3,600,000 becomes 3600.0, while a missing duration becomes -0.001 rather
                        // than -1.
                        parseObject.put("distance", workout.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, -1.0));
                        parseObject.put("duration", workout.getValue(CruxDataType.DURATION_TOTAL, CruxAvgType.ACCUM, -1.0) / 1000.0);

                        mWorkoutState = WorkoutState.SENDING_RECORD;

                        ParseSaver.saveInBackground(parseObject, new SaveCallback() {

                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    Log.i(TAG, "uploadWorkout saveInBackground OK");

                                    // The record's object id is only available after a successful
                                    // save, so the linked log upload starts here. If a log upload
                                    // is already in progress, uploadLogToParse returns and no log
                                    // is linked to this workout.
                                    uploadLogToParse(parseObject.getObjectId());
                                    unregisterWorkoutForUpload(workoutNum);
                                    mWorkoutState = WorkoutState.DONE;

                                } else {
                                    Log.e(TAG, "uploadWorkout saveInBackground FAILED", e);

                                    // The workout stays queued after a failure, and
                                    // checkStartNextWorkoutUpload below usually selects it again
                                    // at once. With the limit of 5, the fifth failure removes it
                                    // from the queue, counting S3 and Parse failures together.
                                    int attempts = mWorkoutFailCount.get(workoutNum);
                                    attempts++;
                                    mWorkoutFailCount.put(workoutNum, attempts);

                                    if (attempts >= 5) {
                                        Log.e(TAG, "uploadWorkout saveInBackground max attempts reached");
                                        unregisterWorkoutForUpload(workoutNum);
                                    }

                                    mWorkoutState = WorkoutState.SEND_FAIL;
                                }
                                // Runs on success and on failure, so the queue keeps draining
                                // either way.
                                checkStartNextWorkoutUpload();
                            }
                        });
                    }

                    @Override
                    public void onError(int id, @NonNull Exception ex) {
                        Log.e(TAG, "uploadWorkout uploadWorkout FAILED", ex);
                        ex.printStackTrace();

                        // This counter is shared with the record-save failure path. For example,
                        // two S3 failures followed by three record failures also reach 5.
                        int attempts = mWorkoutFailCount.get(workoutNum);
                        attempts++;
                        mWorkoutFailCount.put(workoutNum, attempts);
                        if (attempts >= 5) {
                            Log.e(TAG, "uploadWorkout uploadWorkout max attempts reached");
                            unregisterWorkoutForUpload(workoutNum);
                        }

                        mWorkoutState = WorkoutState.SEND_FAIL;
                        checkStartNextWorkoutUpload();
                    }

                    @Override
                    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                        // Computed in floating point to avoid integer truncation: 512 of 2048
                        // bytes gives 25. As with crashes, 100 is stored as 99, and each accepted
                        // update forces SENDING_FILE.
                        int percentDone = (int) ((bytesCurrent / (double) bytesTotal) * 100.0);

                        if (percentDone == 100 || mWorkoutPercent != percentDone) {
                            Log.v(TAG, "uploadWorkout (upload)", percentDone, "%");

                            final int newPercentDone = (percentDone == 100) ? 99 : percentDone;

                            mWorkoutState = WorkoutState.SENDING_FILE;
                            mWorkoutPercent = newPercentDone;
                        }
                    }

                });
            }

        });
    }

    //**********************************************************************************************
    // STD_CLOUD_LOG_UPLOAD_MANAGER
    //**********************************************************************************************

    @NonNull
    @Override
    protected StdCloudLogUploadState getCloudLogUploadState() {
        // Exposes the state that setLogState records for the base class.
        return mCloudLogUploadState;
    }

    @NonNull
    @Override
    protected String getAppToken() {
        // The Bluetooth app token. It names uploaded files and fills "btName" on every Parse
        // record.
        return BBtleManager.get().getAppToken();
    }

    @Override
    protected boolean registerWakeLock(boolean acquire) {
        final BWifiManager wm = BWifiManager.get();
        if (acquire) {
            int wwlr = wm.registerWakeLock(BWifiWakeLock.CLOUD_LOG_UPLOAD);
            return BWifiWakeLockResult.isResultOk(wwlr);
        } else {
            wm.deregisterWakeLock(BWifiWakeLock.CLOUD_LOG_UPLOAD);
            return false;
        }
    }

    @Override
    protected void onStart() {
        Log.i(TAG, "onStart");
        super.onStart();

        final Context context = getContext();

        {
            Log.i(TAG, "start initializing Parse");
            ParseUtils.initialize(context);
        }

        mAmazonHelper = new StdAmazonHelper(context);

        mBWifiManagerListener.start(context);
        mStdSessionManagerListener.start(context);
        mTestReceiver.start(context);
        mBSpinDownProcessor.start(context);
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();
        mBWifiManagerListener.stop();
        mStdSessionManagerListener.stop();
        mTestReceiver.stop();
        mBSpinDownProcessor.stop();
    }

    @Override
    protected void setLogState(@NonNull StdCloudLogUploadState state, int percent) {
        mCloudLogUploadState = state;
    }

    //**********************************************************************************************
    // INNER CLASSES
    //**********************************************************************************************

    @NonNull
    private final StdSessionManager.Listener mStdSessionManagerListener = new StdSessionManager.Listener() {

        @Override
        protected void onSessionEvent(@NonNull StdWorkoutId stdWorkoutId, @NonNull StdSessionManager.Event event, @Nullable String intentTag) {
            switch (event) {
            case START:
                synchronized (ML) {
                    BACfgManager cfgManager = BACfgManager.get();
                    StdSensorManager sensorManager = StdSensorManager.get();

                    final ParseObject parseObject = createParseObject("BoltAppBatteryStats");
                    // A new START replaces any stats left from a session that never received STOP,
                    // without sending them.
                    ML.parseBatteryStats = new BParseBatteryStats(parseObject);

                    ML.parseBatteryStats.setWorkoutId(stdWorkoutId);

                    ML.parseBatteryStats.setBacklightCfgStart(cfgManager.getBacklightCfg());
                    ML.parseBatteryStats.setOutdoorModeStart(sensorManager.isOutdoorMode());
                    ML.parseBatteryStats.setLedModeStart(cfgManager.getLedMode());
                    // The battery percent is truncated, e.g. 87.9 is stored as 87.
                    int batteryPercent = (int) BatteryHelper.getBatteryPercent(BParseManager.this.getContext());
                    ML.parseBatteryStats.setBatteryStart(TimeInstant.now(), batteryPercent);

                    Log.i(TAG, "onSessionEvent START", ML.parseBatteryStats);
                }
                break;

            case STOP:
                Log.i(TAG, "onSessionEvent", stdWorkoutId, event);

                int workoutNum = stdWorkoutId.getWorkoutNum();
                // The workout is queued before the battery stats are handled, and queuing starts
                // an upload at once if none is running.
                registerWorkoutForUpload(workoutNum);

                synchronized (ML) {
                    if (ML.parseBatteryStats != null) {

                        final int startWorkoutId = ML.parseBatteryStats.getWorkoutNum();

                        // Stats started for a different workout are not sent, but they are still
                        // cleared below.
                        if (startWorkoutId == workoutNum) {
                            BACfgManager cfgManager = BACfgManager.get();
                            StdSensorManager sensorManager = StdSensorManager.get();

                            ML.parseBatteryStats.setBacklightCfgEnd(cfgManager.getBacklightCfg());
                            ML.parseBatteryStats.setOutdoorModeEnd(sensorManager.isOutdoorMode());
                            ML.parseBatteryStats.setLedModeEnd(cfgManager.getLedMode());
                            int batteryPercent = (int) BatteryHelper.getBatteryPercent(BParseManager.this.getContext());

                            // A false result from setBatteryEnd means the stats are logged and
                            // discarded instead of sent.
                            if (ML.parseBatteryStats.setBatteryEnd(TimeInstant.now(), batteryPercent)) {
                                Log.i(TAG, "onSessionEvent STOP sending", ML.parseBatteryStats);
                                ML.parseBatteryStats.saveInBackgroundOrPin();

                            } else {
                                Log.w(TAG, "onSessionEvent STOP cannot send BParseBatteryStats, setBatteryEnd() FAILED", ML.parseBatteryStats);
                            }

                        } else {
                            Log.e(TAG, "onSessionEvent STOP cannot send BParseBatteryStats, unexpected workoutId", startWorkoutId, workoutNum);
                        }

                        // Cleared in every branch, so a later STOP cannot reuse or resend these
                        // stats.
                        ML.parseBatteryStats = null;
                    }
                }
                break;

            default:
                break;
            }
        }
    };

    @NonNull
    private final BWifiManager.Listener mBWifiManagerListener = new BWifiManager.Listener() {

        @NonNull
        private final Logger L = new Logger("BParseManager-BWifiManagerListener");

        @Override
        protected void onWifiConnected() {
            Log.i(TAG, "onWifiConnected");

            // Runs before checkStartNextWorkoutUpload, which reads the workout queue from
            // preferences.
            populateQueueFromPrefs();

            checkStartNextWorkoutUpload();

            if (getCrashFiles().length > 0) {

                // Whether crash files go up automatically or the user is notified depends on the
                // user profile.
                if (StdCfgManager.get().getUserProfile().isStd()) {
                    // STD users have crashes uploaded automatically
                    Log.i(TAG, "onWifiConnected crashes found, auto-uploading for STD user");
                    uploadCrashes();
                } else {
                    // Other users are notified instead
                    BNotifManager.get().notifyCrashesFound();
                }
            }

            // Re-send spindown results that were pinned for lack of network
            ParseSpindownResult.resendAllPinned();
            // Re-send pinned battery stats
            BParseBatteryStats.resendAllPinned();

            // One storage snapshot is sent on every Wi-Fi connection.
            uploadFileSystemStats();
        }

        @Override
        protected void onWifiWakeLockConnected(@NonNull BWifiWakeLock wakeLock) {
            Log.i(TAG, "onWifiWakeLockConnected", wakeLock);

            switch (wakeLock) {
            case CLOUD_LOG_UPLOAD:
                checkStartNextCloudLogUpload();
                break;
            case PARSE_LOG_UPLOAD:
                uploadParseLogs();
                break;
            case PARSE_CRASH_UPLOAD:
                uploadCrashes();
                break;
            case PARSE_WORKOUT_UPLOAD:
            default:
                break;
            }
        }

        @Override
        protected void onWifiWakeLockExpired(@NonNull BWifiWakeLock wakeLock) {
            Log.i(TAG, "onWifiWakeLockExpired", wakeLock);

            switch (wakeLock) {
            case PARSE_CRASH_UPLOAD:
                mCrashState = CrashState.NO_WIFI;
                break;
            case PARSE_LOG_UPLOAD:
                mParseLogUploadState = StdCloudLogUploadState.NO_WIFI;
                break;
            case PARSE_WORKOUT_UPLOAD:
                mWorkoutState = WorkoutState.NO_WIFI;
                break;
            case CLOUD_LOG_UPLOAD:
                mCloudLogUploadState = StdCloudLogUploadState.NO_WIFI;
                break;
            default:
                break;
            }
        }
    };

    @NonNull
    public static synchronized BParseManager get() {
        if (sInstance == null) {
            sInstance = StdApp.getManager(BParseManager.class);
        }
        return sInstance;
    }

    @SuppressLint("StaticFieldLeak")
    private static BParseManager sInstance;

    //**********************************************************************************************
    // POLL
    //**********************************************************************************************

    @Override
    public void onPoll(long pollSequence) {
        // Keeps wake locks alive only for uploads with a pending callback. Crash and workout locks
        // in WAITING_WIFI are not refreshed here and can expire, which turns those states into
        // NO_WIFI.
        super.onPoll(pollSequence);

        final BWifiManager wm = BWifiManager.get();

        if (mWorkoutState.isInProgress()) {
            wm.refreshWakeLock(BWifiWakeLock.PARSE_WORKOUT_UPLOAD);
        }

        if (mCloudLogUploadState.isInProgress()) {
            wm.refreshWakeLock(BWifiWakeLock.CLOUD_LOG_UPLOAD);
        }

        if (mParseLogUploadState.isInProgress()) {
            wm.refreshWakeLock(BWifiWakeLock.PARSE_LOG_UPLOAD);
        }

        if (mCrashState.isInProgress()) {
            wm.refreshWakeLock(BWifiWakeLock.PARSE_CRASH_UPLOAD);
        }
    }

    //**********************************************************************************************
    // CONSTRUCTOR
    //**********************************************************************************************

    public BParseManager(@NonNull Context context) {
        super(context);
        // Private preferences file named from TAG, i.e. "BParseManager-WorkoutUploadQueue". It
        // holds only the workout queue, so getAll().size() equals the number of pending workouts.
        mWorkoutUploadQueue = context.getSharedPreferences(TAG + "-WorkoutUploadQueue", Context.MODE_PRIVATE);
    }

    //**********************************************************************************************
    // PRIVATE METHODS
    //**********************************************************************************************

    @NonNull
    private ParseObject createParseObject(@NonNull String className) {
        // Builds a record of the given class carrying the fields every upload shares: token, app
        // version, ROM version and, when signed in, the user id. For example, version name 2.1 and
        // code 45 give "2.1 (45)".
        final Context context = getContext();

        final String versionName = AppEnv.getVersionName(context);
        final int versionCode = AppEnv.getVersionCode(context);

        final String version = versionName + " (" + versionCode + ")";

        final BUpgradeManagerRom upgradeManager = BUpgradeManagerRom.get();
        // The ROM string is read under the key "WF0".
        final String rom = upgradeManager.getVersionString("WF0");

        final ParseObject parseObject = new ParseObject(className);
        parseObject.put("btName", getAppToken());
        parseObject.put("version", version);
        parseObject.put("rom", rom);

        final CloudId cloudId = CloudId.getCurrent(context);
        // Without a current cloud identity, the record is saved with no "user_id".
        if (cloudId != null) {
            parseObject.put("user_id", cloudId.getUserId());
        }
        return parseObject;
    }

    private void unregisterWorkoutForUpload(int workoutNum) {
        Log.i(TAG, "unregisterWorkoutForUpload", workoutNum);

        // Keys are the decimal form of the number, e.g. 17 becomes "17", matching
        // registerWorkoutForUpload.
        final String key = workoutNum + "";
        mWorkoutUploadQueue.edit().remove(key).apply();
    }

    private void registerWorkoutForUpload(int workoutNum) {
        final String key = workoutNum + "";

        // -1 serves as the "absent" default. A workout already queued is not written again, but
        // the start check still runs.
        final int existing = mWorkoutUploadQueue.getInt(key, -1);
        if (existing != -1) {
            Log.i(TAG, "registerWorkoutForUpload already queued", workoutNum);
        } else {
            Log.i(TAG, "registerWorkoutForUpload added", workoutNum);
            mWorkoutUploadQueue.edit().putInt(key, workoutNum).apply();
        }

        // Runs in both branches, so queuing a workout starts an upload whenever none is in
        // progress.
        checkStartNextWorkoutUpload();
    }

    private void checkStartNextWorkoutUpload() {
        Log.i(TAG, "checkStartNextWorkoutUpload");

        // An empty queue releases the workout wake lock, which ends the upload chain.
        final Map<String, ?> all = mWorkoutUploadQueue.getAll();
        if (all.isEmpty()) {
            Log.i(TAG, "checkStartNextWorkoutUpload === COMPLETE ===");
            BWifiManager.get().deregisterWakeLock(BWifiWakeLock.PARSE_WORKOUT_UPLOAD);

        } else {
            final List<String> decKeys = new ArrayList<>(all.keySet());
            // take the keys in descending order
            Collections.sort(decKeys, Collections.<String>reverseOrder());

            final String newestKey = decKeys.get(0);

            final int workoutNum = mWorkoutUploadQueue.getInt(newestKey, -1);
            // A key with no usable value is removed and the check repeats. Each repeat removes one
            // key, so this terminates.
            if (workoutNum < 0) {
                Log.e(TAG, "checkStartNextWorkoutUpload invalid workout id", newestKey);

                mWorkoutUploadQueue.edit().remove(newestKey).apply();
                checkStartNextWorkoutUpload();

            } else {
                uploadWorkout(workoutNum);
            }
        }
    }

    //**********************************************************************************************
    // UPLOAD FILE SYSTEM STATS
    //**********************************************************************************************

    private void uploadFileSystemStats() {
        // Converts free bytes to decimal megabytes and truncates them, e.g. 2,500,000,000 bytes
        // becomes 2500.
        final File dataFolder = Environment.getDataDirectory();
        final long dataAvailBytes = FileHelper.getAvailableBytes(dataFolder);
        final int dataAvailMb = (int) (dataAvailBytes / 1E06);

        final File extFolder = Environment.getExternalStorageDirectory();
        final long extAvailBytes = FileHelper.getAvailableBytes(extFolder);
        final int extAvailMb = (int) (extAvailBytes / 1E06);

        Log.i(TAG, "uploadFileSystemStats dataAvailMb=" + dataAvailMb + "MB");
        Log.i(TAG, "uploadFileSystemStats extAvailMb= " + extAvailMb + "MB");

        ParseObject parseObject = createParseObject("BoltAppFileSystemStats");
        // ParseObject.add appends to an array field, so each value is stored as an element of a
        // list rather than as a plain number.
        parseObject.add("dataAvailMb", dataAvailMb);
        parseObject.add("extAvailMb", extAvailMb);

        // Fire and forget: no callback is passed, so neither success nor failure is tracked.
        ParseSaver.saveInBackground(parseObject);
    }

    //**********************************************************************************************
    // UPLOAD LOGS
    //**********************************************************************************************

    private void uploadLogToParse(@Nullable final String workoutObjectId) {
        // workoutObjectId is null when the upload is not tied to a workout

        Log.i(TAG, "uploadLogToParse");

        // Only one log upload runs at a time. A call made during one is ignored, and any workout
        // id passed is lost.
        if (mParseLogUploadState.isInProgress()) {
            Log.i(TAG, "uploadLog isInProgress");
            return;
        }

        final BWifiManager wm = BWifiManager.get();

        // Same wake-lock handshake as crashes. WAIT_WIFI keeps the lock registered, and
        // onWifiWakeLockConnected calls uploadParseLogs once connected, which carries no workout
        // id.
        final int wwlr = wm.registerWakeLock(BWifiWakeLock.PARSE_LOG_UPLOAD);
        if (BWifiWakeLockResult.isResultOk(wwlr)) {

            if (!BWifiWakeLockResult.isResultConnected(wwlr)) {
                Log.i(TAG, "uploadLog wifi not connected yet, waiting...");
                mParseLogUploadState = StdCloudLogUploadState.WAIT_WIFI;
                return;
            }

        } else {
            Log.w(TAG, "uploadLog registerWakeLock FAILED", wwlr);
            mParseLogUploadState = StdCloudLogUploadState.NO_WIFI;
            return;
        }

        final BFileManager fm = BFileManager.get();

        final File zipFile = fm.getPrivateTmpFile("logs.zip");
        final File logFolder = fm.getLogFolder();

        // A missing temp file or log folder is a filesystem error, and the lock is released.
        if (zipFile == null || logFolder == null) {
            Log.e(TAG, "uploadLog onSaveLogFileComplete FS ERROR");
            mParseLogUploadState = StdCloudLogUploadState.FS_ERR;
            wm.deregisterWakeLock(BWifiWakeLock.PARSE_LOG_UPLOAD);
            return;
        }

        // The fixed "logs.zip" is removed before zipping so old contents do not carry over. A
        // failed delete is only logged.
        if (zipFile.isFile()) {
            if (!zipFile.delete()) {
                Log.w(TAG, "uploadLog zip delete FAILED", zipFile);
            }
        }

        // The list of log files is taken before the logcat saver restarts.
        final File[] logFiles = logFolder.listFiles();

        LogcatFileSaver.restart();

        // A folder that cannot be listed (null) and an empty folder are both reported as NO_LOGS.
        if (logFiles == null || logFiles.length == 0) {
            Log.e(TAG, "uploadLog onSaveLogFileComplete NO LOGS");
            mParseLogUploadState = StdCloudLogUploadState.NO_LOGS;
            wm.deregisterWakeLock(BWifiWakeLock.PARSE_LOG_UPLOAD);
            return;
        }

        mParseLogUploadState = StdCloudLogUploadState.ZIPPING;

        Log.i(TAG, "uploadLog onSaveLogFileComplete zipping...");
        ZipHelper.zipFiles(logFiles, zipFile, new ZipHelper.Listener() {

            @SuppressWarnings("resource")
            @Override
            public void onZipComplete(final File theZipFile) {
                // Zip failure ends in ZIP_ERR with the lock released.
                if (theZipFile == null) {
                    Log.e(TAG, "uploadLog zipFiles FAILED");
                    mParseLogUploadState = StdCloudLogUploadState.ZIP_ERR;
                    wm.deregisterWakeLock(BWifiWakeLock.PARSE_LOG_UPLOAD);
                    return;
                }

                // The wake lock may expire while zipping. In that case the expiry handler has
                // already released it, so this branch only records NO_WIFI and does not
                // deregister.
                if (!wm.hasWakeLock(BWifiWakeLock.PARSE_LOG_UPLOAD)) {
                    Log.e(TAG, "uploadLog lost the wake lock during zip");
                    mParseLogUploadState = StdCloudLogUploadState.NO_WIFI;
                    return;
                }

                Log.i(TAG, "uploadLog", theZipFile.length() / 1000f, "KB");

                String timestamp = TimeInstant.now().format("yyyyMMdd.HHmmss");
                // For example, token "ABC" yields "ABC-<yyyyMMdd.HHmmss>.zip".
                String remoteFileName = getAppToken() + "-" + timestamp + ".zip";

                mParseLogUploadState = StdCloudLogUploadState.SENDING_LOG;
                mParseLogUploadPercent = 0;

                Log.i(TAG, "uploadLog uploading to Amazon S3...");
                // The zip goes to S3 first. Only its URL is then recorded in Parse.
                mAmazonHelper.uploadLog(remoteFileName, theZipFile, new StdAmazonHelper.Listener() {

                    @Override
                    public void onCompleted(int id, @NonNull String url) {
                        Log.i(TAG, "uploadLog uploadLog OK", url);
                        // The record carries the S3 URL and, when the upload was triggered by a
                        // workout, that workout record's object id.
                        mParseLogUploadState = StdCloudLogUploadState.SENDING_RECORD;

                        final ParseObject parseObject = createParseObject(PARSE_CLASS_LOG_FILES);

                        parseObject.put("logFile_url", url);
                        if (workoutObjectId != null) {
                            parseObject.put("workout_objectID", workoutObjectId);
                        }

                        ParseSaver.saveInBackground(parseObject, new SaveCallback() {

                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    Log.i(TAG, "uploadLog saveInBackground OK");
                                    mParseLogUploadState = StdCloudLogUploadState.SENT;

                                } else {
                                    Log.i(TAG, "uploadLog saveInBackground FAILED", e);
                                    mParseLogUploadState = StdCloudLogUploadState.SEND_ERR;
                                }
                                // The lock is released whatever the Parse save outcome. A cloud
                                // log upload is then registered with the base class using only the
                                // product name, on success and failure alike.
                                wm.deregisterWakeLock(BWifiWakeLock.PARSE_LOG_UPLOAD);

                                StdDeviceIdManager deviceIdManager = StdDeviceIdManager.get();
                                registerLogUploadToCloud(null,
                                        null,
                                        deviceIdManager.getProductName(),
                                        null);
                            }
                        });
                    }

                    @Override
                    public void onError(int id, @NonNull Exception ex) {
                        // An S3 failure ends here, with no Parse record and no cloud log
                        // registration.
                        Log.e(TAG, "uploadLog uploadLog FAILED", ex);
                        ex.printStackTrace();
                        mParseLogUploadState = StdCloudLogUploadState.SEND_ERR;
                        wm.deregisterWakeLock(BWifiWakeLock.PARSE_LOG_UPLOAD);
                    }

                    @Override
                    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                        int percentDone = (int) ((bytesCurrent / (double) bytesTotal) * 100.0);

                        // Values of 100 and above always pass the filter, but only exactly 100 is
                        // stored as 99. Every accepted update also sets the state back to
                        // SENDING_LOG.
                        if (percentDone >= 100 || percentDone != mParseLogUploadPercent) {
                            Log.v(TAG, "uploadLog", percentDone, "%");

                            final int newPercentDone = (percentDone == 100) ? 99 : percentDone;

                            mParseLogUploadState = StdCloudLogUploadState.SENDING_LOG;
                            mParseLogUploadPercent = newPercentDone;
                        }
                    }

                });
            }
        });
    }

    //**********************************************************************************************
    // TEST
    //**********************************************************************************************

    @NonNull
    private final GlobalIntentListener mTestReceiver = new GlobalIntentListener() {

        // Broadcast action that requests a manual log upload.
        static final String LOG                     = "com.ralrevio.bolt.service.BParseManager.LOG";

        @Override
        protected void onReceive(@NonNull String action, @NonNull Intent intent) {
            Log.w(TAG, "onReceive", action);

            if (action.equals(LOG)) {
                uploadParseLogs();
            }
        }

        @Override
        protected void populateFilter(@NonNull IntentFilter filter) {
            // The filter holds this single action, so no other broadcast reaches onReceive.
            filter.addAction(LOG);
        }
    };
}
