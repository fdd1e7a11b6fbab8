/*
 * Caches a Strava live segment as a JSON file in the app's private storage folder, one file per
 * segment id, and reads it back through a CruxStravaLiveSegment parser. The static fetch, load,
 * loadOrFetch and delete methods map an id to the same path through createFile. fetch downloads
 * the file with the stored access token, load only wraps a file that already exists, and
 * loadOrFetch tries load first. An instance holds only the file: its loop methods stream efforts
 * and points to callbacks, and decodeEffortData keeps the name and time of matching efforts. The
 * blocking methods assert that they run on a worker thread.
 */
package com.ralrevio.support.share;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.ThreadChecker;
import com.ralrevio.connector.util.net.Downloader;
import com.ralrevio.connector.util.net.Downloader.DownloadCallback;
import com.ralrevio.connector.util.net.Downloader.DownloadResult;
import com.ralrevio.crux.share.CruxStravaLiveSegment;
import com.ralrevio.crux.share.CruxStravaLiveSegment.CruxStravaLiveSegmentLoopEffortsCallback;
import com.ralrevio.crux.share.CruxStravaLiveSegment.CruxStravaLiveSegmentLoopPointEffortsCallback;
import com.ralrevio.crux.share.CruxStravaLiveSegment.CruxStravaLiveSegmentLoopPointsCallback;
import com.ralrevio.support.database.StdFileManager;

import java.io.File;
import java.net.HttpURLConnection;

public class StravaLiveSegment {

    @NonNull
    private static final String TAG = "StravaLiveSegment";

    @NonNull
    private static final Logger L = new Logger("TAG");

    /**
     * Set once by the constructor. The file can still disappear later through delete(), which is
     * why each reader checks exists() again.
     */
    private File mFile;

    /**
     * Filled only by decodeEffortData. It is null until that method first runs, then "" when no
     * matching effort is found.
     */
    @Nullable
    private String mKomAthleteName;

    /**
     * Stays 0 until decodeEffortData finds a matching effort.
     */
    private int mKomTimeSec;

    /**
     * Private, so instances come only from fetch or load, and mFile always points at the path that
     * createFile derived.
     */
    private StravaLiveSegment( @NonNull File f) {
        mFile = f;
    }

    @Nullable
    public String getKomAthleteName() {
        return mKomAthleteName;
    }

    public int getKomTimeSec() {
        return mKomTimeSec;
    }

    //-------------------------------------------------------------------------------------
    // DELETE

    /**
     * Delete the JSON file from disk.
     *
     * @param segmentId Strava Segment ID
     */
    public static boolean delete(@NonNull String segmentId) {
        // Returns true when no file exists, so deleting an id that was never cached still counts
        // as success. It returns false only when the folder is unavailable or File.delete fails.
        File f = createFile(segmentId);

        if (f == null) {
            Log.e(TAG, "delete FS error", segmentId);
            return false;
        }

        if (f.isFile()) {
            if (!f.delete()) {
                Log.e(TAG, "delete FAILED", f);
                return false;
            }
        }

        Log.i(TAG, "delete OK", segmentId);
        return true;
    }

    //-------------------------------------------------------------------------------------
    // FETCH

    /**
     * Fetch the Live Segment for the provided id.
     *
     * @param ctx context
     * @param segmentId Strava Segment ID
     * @return LiveSegment if successful, null if not
     */
    @Nullable
    @WorkerThread
    public static StravaLiveSegment fetch( @NonNull Context ctx, @NonNull String segmentId) {
        Log.d(TAG, "fetch");
        // Network and disk I/O follow, so this method must not run on the main thread.
        ThreadChecker.assertWorker();

        StravaClient stravaClient = new StravaClient(ctx);
        final String accessToken = stravaClient.getAccessToken();
        if (accessToken == null) {
            Log.e(TAG, "fetch no accessToken");
            return null;
        }

        // An empty id is rejected only here. load and delete accept it and would look for a file
        // named ".json".
        if (segmentId.isEmpty()) {
            Log.e(TAG, "fetch id is empty");
            return null;
        }

        final String url = "https://www.strava.com/api/v3/live/segments/" + segmentId;

        File f = createFile(segmentId);
        if (f == null) {
            Log.e(TAG, "fetch FS error");
            return null;
        }

        // An old copy is removed first so that the download writes a fresh file. If the removal
        // fails, the method gives up instead of downloading over it.
        if (f.isFile() && !f.delete()) {
            Log.e(TAG, "fetch delete FAILED", f);
            return null;
        }

        DownloadResult downloadResult = Downloader.downloadSync(url, f, null,
                new DownloadCallback() {
                    @Override
                    protected void onPreConnect( @NonNull HttpURLConnection conn) {
                        // The token is captured from the enclosing method and added as the
                        // Authorization header just before connecting.
                        conn.setRequestProperty("Authorization", "access_token " + accessToken);
                    }
                });

        if (!downloadResult.success()) {
            Log.w(TAG, "fetch downloadSync", downloadResult);
            // A partial file must not be left behind. load treats any existing file as a valid
            // cached segment, so a half-written file would be returned by later loadOrFetch calls.
            if (f.isFile()) {
                f.delete();
            }
            return null;
        }

        // The file is not parsed here. Bad JSON only shows up when a loop method or
        // decodeEffortData reads it.
        return new StravaLiveSegment(f);
    }

    @SuppressLint("MissingPermission")
    @Nullable
    public static File getStravaLiveSegmentsFolder() {
        StdFileManager fileManager = StdFileManager.get();
        // May return null when the private folder cannot be obtained, and createFile turns that
        // into its own null result.
        return fileManager.getPrivateFolder("/strava/live_segments/");
    }

    //-------------------------------------------------------------------------------------
    // LOAD

    /**
     * @param segmentId Strava Segment ID
     * @return LiveSegment if found locally, null if not
     */
    @Nullable
    @WorkerThread
    public static StravaLiveSegment load( @NonNull String segmentId) {
        Log.d(TAG, "load");
        ThreadChecker.assertWorker();

        File f = createFile(segmentId);
        if (f == null) {
            Log.d(TAG, "load FS error", segmentId);
            return null;
        }

        // Existence is the only check. Content and age are not validated, so a cached file is
        // reused until delete or fetch replaces it.
        if (!f.isFile()) {
            Log.d(TAG, "load file not found", segmentId);
            return null;
        }

        Log.i(TAG, "load file found", f);
        return new StravaLiveSegment(f);
    }

    //-------------------------------------------------------------------------------------
    // LOAD or FETCH

    /**
     * Load the local file if it exists, if not fetch it and load the newly created file.
     *
     * @param ctx       context
     * @param segmentId Strava Segment Id
     */
    @Nullable
    @WorkerThread
    public static StravaLiveSegment loadOrFetch(@NonNull Context ctx, @NonNull String segmentId) {
        Log.d(TAG, "loadOrFetch", segmentId);
        ThreadChecker.assertWorker();

        // A cached file always wins, and no refresh happens here. To get new data, call delete or
        // fetch first.
        StravaLiveSegment liveSegment = load(segmentId);
        if (liveSegment != null) {
            Log.i(TAG, "loadOrFetch load complete", segmentId);
            return liveSegment;
        }

        Log.i(TAG, "loadOrFetchSync file not found, fetching", segmentId);
        return fetch(ctx, segmentId);
    }

    //-------------------------------------------------------------------------------------
    // FILE

    @Nullable
    private static File createFile( @NonNull String segmentId) {
        File folder = getStravaLiveSegmentsFolder();
        if (folder == null) {
            Log.e(TAG, "createFile FS error");
            return null;
        }
        // The id is used as the file name exactly as given. For example, id 12345 maps to
        // <folder>/12345.json.
        return new File(folder, segmentId + ".json");
    }

    public boolean decodeEffortData() {
        // Reset first so that a failed or empty decode never leaves values from an earlier call.
        mKomAthleteName = "";
        mKomTimeSec = 0;

        if (mFile == null) {
            Log.e(TAG, "loopPoints file is null");
            return false;
        }

        if (!mFile.exists()) {
            Log.e(TAG, "file doesn't exist");
            return false;
        }

        // Goes through loopEfforts, which asserts a worker thread, so this method must also be
        // called off the main thread.
        boolean ok = loopEfforts(new CruxStravaLiveSegmentLoopEffortsCallback() {
            @Override
            public void onEffort(@NonNull String athleteName, int effortType, @NonNull Integer timeSec) {
                // Only effort types 5 and 6 update the fields. If several such efforts are
                // reported, the last one overwrites the earlier ones.
                switch (effortType) {
                    case 5:
                    case 6:
                        mKomAthleteName = athleteName;
                        mKomTimeSec = timeSec;
                        break;
                }
            }
        });

        // Returns the parser's result. The fields keep "" and 0 when no matching effort appeared,
        // even if the result is true.
        return ok;
    }

    @WorkerThread
    public boolean loop(@Nullable CruxStravaLiveSegmentLoopEffortsCallback effortsCallback,
                        @Nullable CruxStravaLiveSegmentLoopPointEffortsCallback pointEffortsCallback,
                        @Nullable CruxStravaLiveSegmentLoopPointsCallback pointsCallback) {
        ThreadChecker.assertWorker();

        if (mFile == null) {
            Log.e(TAG, "loopPoints file is null");
            return false;
        }

        if (!mFile.exists()) {
            Log.e(TAG, "file doesn't exist");
            return false;
        }

        // A new parser is built on every call, and its L() hook is pointed at this class's logger.
        // Nothing is cached between calls, so every loop reads the file again.
        CruxStravaLiveSegment cruxLiveSegment = new CruxStravaLiveSegment() {
            @NonNull
            @Override
            protected Logger L() {
                return StravaLiveSegment.L;
            }
        };

        // All three callbacks are nullable and are passed through unchanged, so one call can ask
        // for efforts, point efforts and points together.
        return cruxLiveSegment.loop(mFile, effortsCallback, pointEffortsCallback, pointsCallback);
    }

    @WorkerThread
    public boolean loopEfforts(@Nullable CruxStravaLiveSegmentLoopEffortsCallback callback) {
        ThreadChecker.assertWorker();

        if (mFile == null) {
            Log.e(TAG, "loopPoints file is null");
            return false;
        }

        if (!mFile.exists()) {
            Log.e(TAG, "file doesn't exist");
            return false;
        }

        // Same setup as loop, limited to the effort callback.
        CruxStravaLiveSegment cruxLiveSegment = new CruxStravaLiveSegment() {
            @NonNull
            @Override
            protected Logger L() {
                return StravaLiveSegment.L;
            }
        };

        return cruxLiveSegment.loopEfforts(mFile, callback);
    }

    @WorkerThread
    public boolean loopPointEfforts(@Nullable CruxStravaLiveSegmentLoopPointEffortsCallback callback) {
        ThreadChecker.assertWorker();

        if (mFile == null) {
            Log.e(TAG, "loopPoints file is null");
            return false;
        }

        if (!mFile.exists()) {
            Log.e(TAG, "file doesn't exist");
            return false;
        }

        // Same setup as loop, limited to the point-effort callback.
        CruxStravaLiveSegment cruxLiveSegment = new CruxStravaLiveSegment() {
            @NonNull
            @Override
            protected Logger L() {
                return StravaLiveSegment.L;
            }
        };

        return cruxLiveSegment.loopPointEfforts(mFile, callback);
    }

    @WorkerThread
    public boolean loopPoints(@Nullable CruxStravaLiveSegmentLoopPointsCallback callback) {
        ThreadChecker.assertWorker();

        if (mFile == null) {
            Log.e(TAG, "loopPoints file is null");
            return false;
        }

        if (!mFile.exists()) {
            Log.e(TAG, "file doesn't exist");
            return false;
        }

        // Same setup as loop, limited to the point callback.
        CruxStravaLiveSegment cruxLiveSegment = new CruxStravaLiveSegment() {
            @NonNull
            @Override
            protected Logger L() {
                return StravaLiveSegment.L;
            }
        };

        return cruxLiveSegment.loopPoints(mFile, callback);
    }

    @Nullable
    public File getFile() {
        // Still returns the path after delete() has removed the file, so check isFile before using
        // it.
        return mFile;
    }

}
