/*
 * Downloads a URL into a File or an OutputStream and reports the outcome as a DownloadResult.
 * downloadSync does the blocking work on a worker thread: it resolves the source and destination,
 * opens an HttpURLConnection, copies the body in 4096-byte chunks while reporting percent
 * progress, then closes the streams, disconnects and calls onComplete. downloadAsync runs
 * downloadSync on the AsyncTask thread pool and hands back an AtomicBoolean that both sides share;
 * setting it to true asks the copy to stop. Callback hooks fire in this order: onPreConnect,
 * onProgress, onPreComplete (async only), onComplete.
 */
package com.ralrevio.connector.util.net;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.net.HttpURLConnectionFactory;
import com.ralrevio.common.threading.ThreadChecker;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

public class Downloader {

    @NonNull
    private static final Logger LOG = new Logger("Downloader");

    /**
     * Applied to both the connect and the read timeout, 20 seconds each; when either expires, the
     * result is CONNECTION_TIMEOUT.
     */
    private static final int CONNECTION_TIMEOUT_MS = 20000;

    /**
     * downloadSync returns exactly one of these per call, and success() is true only for SUCCESS.
     */
    public enum DownloadResult {
        SUCCESS, CONNECTION_ERROR, SERVER_ERROR, CANCELLED, CONNECTION_TIMEOUT, FILE_ERROR, BAD_URL;

        public boolean success() {
            return this == SUCCESS;
        }
    }

    /**
     * Every hook has an empty default, so a subclass overrides only what it needs. Under
     * downloadSync all hooks run on the calling worker thread. Under downloadAsync, onProgress and
     * onComplete are delivered on the main thread, while onPreConnect and onPreComplete stay on
     * the worker.
     */
    public abstract static class DownloadCallback {

        protected void onProgress(int percent) {
        }

        /**
         * Called on the worker thread once the download has finished, before onComplete.
         *
         * @param result result.
         */
        public void onPreComplete(@NonNull DownloadResult result) {
        }

        /**
         * Receives the connection after its timeouts are set and before connect(), so request
         * settings such as headers can still be changed.
         */
        protected void onPreConnect(@NonNull HttpURLConnection conn) {
        }

        protected void onComplete(@NonNull DownloadResult result) {
        }
    }

    /**
     * @param urlOrObject A String or URL.
     * @param callback Callback.
     * @return Function exit handle.
     */
    @NonNull
    public static AtomicBoolean downloadAsync(@NonNull final Object urlOrObject, @NonNull final Object destinationFileOrStream,
            @NonNull final DownloadCallback callback) {

        // Shared with the worker thread. Setting it to true from any thread makes downloadSync
        // stop at its next check and return CANCELLED; the AsyncTask itself is not cancelled.
        final AtomicBoolean exitFlag = new AtomicBoolean(false);

        new AsyncTask<Void, Integer, DownloadResult>() {
            @NonNull
            @Override
            protected DownloadResult doInBackground(Void... voids) {
                // The wrapper forwards only progress and pre-connect to the caller. downloadSync's
                // own onComplete call lands on the wrapper's empty default, so the caller's
                // onComplete fires once, from the main-thread handlers below.
                DownloadResult result = downloadSync(urlOrObject, destinationFileOrStream, exitFlag, new DownloadCallback() {

                    @Override
                    public void onProgress(int percent) {
                        // publishProgress passes the percentage to onProgressUpdate, which runs on
                        // the main thread.
                        publishProgress(percent);
                    }

                    @Override
                    protected void onPreConnect(@NonNull HttpURLConnection conn) {
                        callback.onPreConnect(conn);
                    }
                });

                // Runs on the worker thread, before the result is posted back to the main thread.
                callback.onPreComplete(result);
                return result;
            }

            @Override
            protected void onCancelled(@NonNull DownloadResult result) {
                callback.onComplete(result);
            }

            @Override
            protected void onPostExecute(@NonNull DownloadResult result) {
                callback.onComplete(result);
            }

            @Override
            protected void onProgressUpdate(@NonNull Integer... values) {
                callback.onProgress(values[0]);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return exitFlag;
    }

    @NonNull
    @WorkerThread
    public static DownloadResult downloadSync(@NonNull Object urlOrObject, @NonNull Object destinationFileOrStream, @Nullable AtomicBoolean exitFlag,
            @Nullable DownloadCallback callback) {

        // Performs blocking network and file I/O, so it must not run on the main thread.
        ThreadChecker.assertWorker();

        DownloadResult downloadResult;

        URL url = toURL(urlOrObject);

        // An invalid source is reported before the destination is opened, so a File target is
        // neither deleted nor created.
        if (url == null) {
            LOG.e("downloadSync bad url", urlOrObject);
            downloadResult = DownloadResult.BAD_URL;
            if (callback != null) {
                callback.onComplete(downloadResult);
            }
            return downloadResult;
        }

        // For a File, this deletes any existing file and creates a new one. A stream supplied by
        // the caller is used as it is, and this method closes it at the end.
        OutputStream output = toOutputStream(destinationFileOrStream);

        if (output == null) {
            LOG.e("downloadSync bad outputStream", destinationFileOrStream);
            downloadResult = DownloadResult.FILE_ERROR;
            if (callback != null) {
                callback.onComplete(downloadResult);
            }
            return downloadResult;
        }

        InputStream input = null;

        // (If we create an "http(s)" url connection) Use disconnect
        // to close any streams owned by the URLConnection.
        HttpURLConnection urlConnection = null;

        try {
            try {
                urlConnection = HttpURLConnectionFactory.create(url);
                urlConnection.setConnectTimeout(CONNECTION_TIMEOUT_MS);
                urlConnection.setReadTimeout(CONNECTION_TIMEOUT_MS);

                if (callback != null) {
                    callback.onPreConnect(urlConnection);
                }

                urlConnection.connect();

                // Cancellation is polled between blocking steps: after connect, after the status
                // read, before each chunk is written and after the loop. A flag set during a read
                // therefore takes effect at the next chunk boundary.
                if (exitFlag != null && exitFlag.get()) {
                    throw new Cancelled();
                }

                int statusCode = urlConnection.getResponseCode();

                if (exitFlag != null && exitFlag.get()) {
                    throw new Cancelled();
                }

                // Only 200 counts as a download. Any other status, other 2xx codes included,
                // becomes SERVER_ERROR and nothing is written to the output.
                if (statusCode == 200) {
                    if (callback != null) {
                        callback.onProgress(0);
                    }

                    // getContentLength returns -1 when the length is unknown; in that case no
                    // progress is reported beyond the initial 0.
                    int totalBytes = urlConnection.getContentLength();
                    long totalBytesRead = 0;
                    // Starting at -1 guarantees that the first computed percent, even 0, is
                    // reported.
                    int lastPercent = -1;

                    input = urlConnection.getInputStream();

                    byte[] buffer = new byte[4096];
                    int bytesRead;

                    while ((bytesRead = input.read(buffer)) != -1) {

                        if (exitFlag != null && exitFlag.get()) {
                            throw new Cancelled();
                        }

                        totalBytesRead += bytesRead;

                        if (totalBytes > 0) {
                            // totalBytesRead is a long, so the product cannot overflow an int.
                            // With totalBytes 10000, reads of 4096, 4096 and 1808 bytes give 40,
                            // 81 and 100. A chunk's progress is reported before that chunk is
                            // written.
                            int percent = (int) (100 * totalBytesRead / totalBytes);
                            // Only increases are reported, so several small chunks within the same
                            // percent produce a single callback.
                            if (percent > lastPercent) {
                                if (callback != null) {
                                    callback.onProgress(percent);
                                }
                                lastPercent = percent;
                            }
                        }
                        output.write(buffer, 0, bytesRead);
                    }

                    // A flag set during the final read still turns a complete transfer into
                    // CANCELLED.
                    if (exitFlag != null && exitFlag.get()) {
                        throw new Cancelled();
                    }

                    LOG.d("downloadSync download complete");

                    downloadResult = DownloadResult.SUCCESS;

                } else {
                    String statusMsg = urlConnection.getResponseMessage();
                    LOG.e("downloadSync invalid response code", statusCode, statusMsg, url);
                    downloadResult = DownloadResult.SERVER_ERROR;
                }

            } catch (SocketTimeoutException ex) {
                // SocketTimeoutException is a subclass of InterruptedIOException, so this catch
                // must stay ahead of the next one; otherwise timeouts would be reported as
                // CANCELLED.
                LOG.e("downloadSync SocketTimeoutException", ex);
                downloadResult = DownloadResult.CONNECTION_TIMEOUT;
            } catch (InterruptedIOException | Cancelled ex) {
                LOG.w("downloadSync download cancelled");
                // Interrupted I/O is treated the same way as a set exit flag.
                downloadResult = DownloadResult.CANCELLED;
            } catch (IOException ex) {
                LOG.e("downloadSync IOException", ex);
                // Any other I/O failure, including a failed write to the destination, maps to
                // CONNECTION_ERROR.
                downloadResult = DownloadResult.CONNECTION_ERROR;
            } finally {
                // The streams are closed before the outer finally disconnects the connection. A
                // failure while closing is logged and does not change the result.
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException ex) {
                        LOG.e("downloadSync close input error", ex.getMessage());
                        ex.printStackTrace();
                    }
                }

                try {
                    // The destination is closed on every path past the early returns, which
                    // flushes the buffer for a File target.
                    output.close();
                } catch (IOException ex) {
                    LOG.e("downloadSync close output error", ex.getMessage());
                    ex.printStackTrace();
                }
            }
        } finally {
            if (urlConnection != null) { // Use disconnect because we created an "http:/https:" url connection
                urlConnection.disconnect();
            }
        }

        // Called after all cleanup, so the destination is already closed by the time onComplete
        // runs.
        if (callback != null) {
            callback.onComplete(downloadResult);
        }
        return downloadResult;
    }

    /**
     * Prepares a fresh empty file. It refuses a directory, deletes an existing file, creates any
     * missing parent directories and wraps the file in a buffered stream; any failure returns
     * null.
     */
    @Nullable
    private static OutputStream getOutputStream(@NonNull File file) {

        if (file.isDirectory()) {
            LOG.e("getOutputStream is directory", file);
            return null;
        }

        if (file.isFile()) {
            boolean deleted = file.delete();
            if (!deleted) {
                LOG.e("getOutputStream delete failed");
                return null;
            }
        }

        try {
            // Any exception thrown while creating the directories or the file results in null.
            file.getParentFile().mkdirs();
            file.createNewFile();
        } catch (Exception ex) {
            LOG.e("getOutputStream Exception", ex);
            ex.printStackTrace();
            return null;
        }

        try {
            return new BufferedOutputStream(new FileOutputStream(file));
        } catch (FileNotFoundException ex) {
            LOG.e("getOutputStream FileNotFoundException", ex);
            ex.printStackTrace();
            return null;
        }
    }

    @Nullable
    private static OutputStream toOutputStream(@NonNull Object object) {
        // Accepts an OutputStream or a File. Any other type returns null, which downloadSync
        // reports as FILE_ERROR.
        if (object instanceof OutputStream) {
            return (OutputStream) object;
        } else if (object instanceof File) {
            return getOutputStream((File) object);
        } else {
            Logger.assert_("Invalid type " + object.getClass());
            return null;
        }
    }

    @Nullable
    private static URL toURL(@NonNull Object urlOrObject) {
        // A URL is used as it is and a String is parsed. Malformed text or any other type returns
        // null, which downloadSync reports as BAD_URL.
        if (urlOrObject instanceof URL) {
            return (URL) urlOrObject;

        } else if (urlOrObject instanceof String) {
            try {
                return new URL((String) urlOrObject);
            } catch (MalformedURLException e) {
                LOG.e("toURL MalformedURLException", e);
                return null;
            }
        } else {
            Logger.assert_("Invalid type " + urlOrObject.getClass());
            return null;
        }
    }

    /**
     * Internal marker thrown from inside the download steps so that control unwinds into the
     * CANCELLED catch.
     */
    private static class Cancelled extends Exception {
        private static final long serialVersionUID = 1L;
    }
}
