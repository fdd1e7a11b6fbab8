/*
 * Learns whether the server offers a newer map pack than the local version and, if so, downloads
 * and installs it in two chained background steps. checkDownloadMapPack fetches a JSON version
 * manifest on a pool thread and picks the version for the user profile. Its onPostExecute hands
 * any newer version to downloadMapPack, which streams a gzip-compressed pack into a temporary file
 * and then moves it onto the pack data file. Both steps share the mDownloadingMapPack flag, which
 * rejects overlapping runs and is only written from the AsyncTask start and onPostExecute.
 * Subclasses learn of a finished install through onNewMapPackFileDownloaded.
 */
package com.ralrevio.boltcommon.maps;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.net.HttpURLConnectionFactory;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.database.StdFileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

/**
 * Checks whether a newer map pack data file is available on the server and downloads it, calling
 * onNewMapPackFileDownloaded when a new version has been downloaded.
 */
public abstract class BMapPackFileDownloader {

    @NonNull
    private static final Logger L = new Logger("BMapPackFileDownloader");

    /**
     * Name of the version manifest, fetched from the server root in checkDownloadMapPack.
     */
    @NonNull
    private static final String MAP_PACK_VERSION_FILE_NAME = "map-tile-version.json";

    /**
     * Base of both the manifest URL and the versioned pack URL built in downloadMapPack.
     */
    @NonNull
    public static final String SERVER_URL_BASE = "https://downloads.example";

    //---------------------------------------------
    // Methods - Abstract
    //---------------------------------------------

    /**
     * A new map pack file with the given version has been downloaded by downloadMapPack.
     */
    protected abstract void onNewMapPackFileDownloaded(int newMapPackVersion);

    //---------------------------------------------
    // Methods - Public
    //---------------------------------------------

    /**
     * Checks whether the server has a newer map pack version than the local one, and if so downloads it.
     */
    @SuppressLint("StaticFieldLeak")
    public void checkDownloadMapPack(int localMapPackVersion,
                                     @NonNull StdCfgManager.StdUserProfile userProfile) {
        // Only one check or download may run at a time; a second call while either is in flight is
        // logged and dropped.
        if (mDownloadingMapPack) {
            L.e("checkDownloadMapPack already downloading");
            return;
        }

        // Set before the task starts so a repeated call on the same thread is refused at once;
        // onPostExecute clears it.
        mDownloadingMapPack = true;
        L.d(">> AsyncTask executeOnExecutor in checkDownloadMapPack");
        // The background result is the newer remote version, or null when there is nothing to
        // download or the check failed.
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected @Nullable Integer doInBackground(Void... params) {
                L.d("<< AsyncTask doInBackground in checkDownloadMapPack");

                HttpURLConnection connection;

                // The manifest sits directly under the base, unlike pack files, which sit under a
                // version folder.
                final String serverUrlStr = SERVER_URL_BASE + "/" + MAP_PACK_VERSION_FILE_NAME;

                Integer newMapPackVersion = null;
                connection = null;
                try {
                    final URL url = new URL(serverUrlStr);
                    connection = HttpURLConnectionFactory.create(url);
                    connection.connect();

                    final int rspCode = connection.getResponseCode();
                    // Any status other than 200 leaves newMapPackVersion null, so no download
                    // follows.
                    if (rspCode != 200) {
                        L.e("checkDownloadMapPack invalid rspCode", rspCode);
                    } else {
                        final JSONObject json = JsonHelper.fromStream(connection.getInputStream(), true);
                        if (json != null) {
                            Integer remoteVersion;
                            // Each profile reads its own manifest key; ALPHA and DEV share the
                            // alpha key, and any other profile gets null and goes straight to the
                            // fallback.
                            switch (userProfile) {
                                case STD:
                                    remoteVersion = JsonHelper.queryInt(json, "std-version");
                                    break;
                                case BETA:
                                    remoteVersion = JsonHelper.queryInt(json, "beta-version");
                                    break;
                                case ALPHA:
                                case DEV:
                                    remoteVersion = JsonHelper.queryInt(json, "alpha-version");
                                    break;
                                default:
                                    remoteVersion = null;
                                    break;
                            }

                            // When the profile key is missing, the generic "version" key is used
                            // instead; only when both are missing does the check end without a
                            // result.
                            if (remoteVersion == null) {
                                L.e("checkDownloadMapPack no entry in json for", userProfile);

                                // Fall back to the profile-independent version
                                remoteVersion = JsonHelper.queryInt(json, "version");
                            }

                            if (remoteVersion != null) {
                                L.v("checkDownloadMapPack server=" + remoteVersion,
                                        "local=" + localMapPackVersion);

                                // Only a strictly greater server version triggers a download: with
                                // local 4, server 5 yields 5, while server 4 or 3 leaves null.
                                if (remoteVersion > localMapPackVersion) {
                                    newMapPackVersion = remoteVersion;
                                }
                            } else {
                                L.e("checkDownloadMapPack no entry in json for", userProfile);
                            }

                        } else {
                            L.e("checkDownloadMapPack fromStream FAILED");
                        }
                    }

                } catch (UnknownHostException e) {
                    L.e("checkDownloadMapPack UnknownHostException", e);
                    e.printStackTrace();

                } catch (Exception e) {
                    L.e("checkDownloadMapPack Exception", e);
                    e.printStackTrace();

                } finally {
                    // Disconnect runs on every path, including a failed connect, because the
                    // connection reference is set before connect is called.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }

                return newMapPackVersion;
            }

            @Override
            protected void onPostExecute(@Nullable Integer newMapPackVersion) {
                L.d("<< AsyncTask onPostExecute in checkDownloadMapPack newMapPackVersion=" + newMapPackVersion);
                // Cleared before calling downloadMapPack, which returns early while the flag is
                // set. Both run on the main thread, so isDownloadingMapPack reads true without a
                // gap between the two phases.
                mDownloadingMapPack = false;

                if (newMapPackVersion != null) {
                    downloadMapPack(newMapPackVersion);
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * True for the whole span of the version check and any download that follows it.
     */
    public boolean isDownloadingMapPack() {
        return mDownloadingMapPack;
    }

    //---------------------------------------------
    // Methods - Private
    //---------------------------------------------

    @SuppressLint("StaticFieldLeak")
    private void downloadMapPack(int newMapPackVersion) {
        // The same flag as in checkDownloadMapPack guards against a second concurrent download.
        if (mDownloadingMapPack) {
            L.e("downloadMapPack already download");
            return;
        }

        // If no destination file is available, it returns before setting the flag, so a later
        // check can try again.
        final File dstFile = StdFileManager.get().getMapPackDataFile();
        if (dstFile == null) {
            L.e("downloadMapPack FS error");
            return;
        }

        mDownloadingMapPack = true;
        L.v(">> AsyncTask executeOnExecutor in downloadMapPack");
        new AsyncTask<Void, Integer, Integer>() {

            @Override
            protected @Nullable Integer doInBackground(Void... params) {
                L.v("<< AsyncTask doInBackground in downloadMapPack");

                boolean success = false;

                // Packs live in a folder named after the version, gzip-compressed under the
                // destination's file name: version 12 and file "pack.db" give base/12/pack.db.gz.
                final String serverUrlStr = String.format(Locale.US,
                        "%s/%d/%s.gz", SERVER_URL_BASE, newMapPackVersion, dstFile.getName());

                // Download into a temporary file first, then move it over the destination
                final File tmpFile = new File(dstFile.getAbsolutePath() + ".tmp");

                HttpURLConnection connection;
                GZIPInputStream gzipInputStream;
                OutputStream fileOutputStream;

                connection = null;
                gzipInputStream = null;
                fileOutputStream = null;

                try {
                    final URL url = new URL(serverUrlStr);
                    connection = HttpURLConnectionFactory.create(url);
                    connection.connect();

                    final int rspCode = connection.getResponseCode();
                    if (rspCode != 200) {
                        // Thrown so that a bad status takes the same catch path as I/O errors and
                        // leaves success false.
                        throw new IOException("downloadMapPack bad responseCode +" + rspCode);
                    }

                    InputStream in = connection.getInputStream();
                    if (in != null) {
                        // The response body is gunzipped while it is copied, so the temporary file
                        // holds the uncompressed pack.
                        gzipInputStream = new GZIPInputStream(in);
                        fileOutputStream = new FileOutputStream(tmpFile);

                        // Copies in 1 KB chunks until read returns -1 at the end of the
                        // decompressed stream.
                        byte[] buffer = new byte[1024];
                        int len;

                        while ((len = gzipInputStream.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, len);
                        }

                    } else {
                        throw new IOException("downloadMapPack no input stream");
                    }

                    // Reached only when the whole stream has been written without an exception.
                    success = true;
                } catch (MalformedURLException e) {
                    L.e("downloadMapPack MalformedURLException", serverUrlStr, e);
                    e.printStackTrace();

                } catch (IOException e) {
                    L.e("downloadMapPack IOException", e);
                    e.printStackTrace();
                } finally {
                    // Streams are closed before the file is moved below, so the temporary file is
                    // fully flushed first. Close errors are only printed and do not change
                    // success.
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (gzipInputStream != null) {
                        try {
                            gzipInputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }

                // On any download failure the existing destination file is left untouched.
                if (!success) {
                    return null;
                } else {
                    // The old pack is removed before the move. If the delete fails, the task gives
                    // up with null and the old file stays.
                    if (dstFile.exists()) {
                        if (!dstFile.delete()) {
                            L.e("downloadMapPack delete FAILED", dstFile);
                            return null;
                        }
                    }

                    // The temporary file becomes the destination only now, so the destination is
                    // never replaced by a partly downloaded pack.
                    final FileHelper.Result result = FileHelper.move(tmpFile, dstFile);
                    if (!result.success()) {
                        L.e("downloadMapPack move FAILED", result, dstFile);
                        return null;
                    }
                }

                return newMapPackVersion;
            }

            @Override
            protected void onPostExecute(@Nullable Integer newMapPackVersion) {
                L.v("<< AsyncTask onPostExecute in downloadMapPack", newMapPackVersion);

                // The subclass is told only after a successful move, and always on the main
                // thread.
                if (newMapPackVersion != null) {
                    onNewMapPackFileDownloaded(newMapPackVersion);
                }

                // Cleared after the callback, so isDownloadingMapPack is still true while
                // onNewMapPackFileDownloaded runs.
                mDownloadingMapPack = false;
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //---------------------------------------------
    // Members
    //---------------------------------------------

    private boolean mDownloadingMapPack = false;
}
