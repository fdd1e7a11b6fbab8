/*
 * Downloads one URL over HTTP on a background thread, copies the body into a caller-supplied
 * output stream, and reports progress and the outcome to an observer. begin() parses the URL,
 * starts a DownloadThread under the ML lock and acquires the wake lock. The thread connects,
 * streams 4096-byte chunks and posts progress and the final result through the handler created in
 * begin(). onPostExecute releases the wake lock and calls either onDownloadComplete or
 * onDownloadFailed. cancel() sets a flag and interrupts the thread, and run() checks the flag
 * after each blocking step.
 */
package com.ralrevio.connector.util.net;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.net.HttpURLConnectionFactory;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.util.PowerPartialWakeLock;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Utility class to download an URI as an asynchronous task.
 */
public class AsyncDownload {

    /**
     * Thrown inside run() when the cancelled flag is seen, so the catch maps it to CANCELLED and
     * the finally block still closes the streams.
     */
    private static class Cancelled extends Exception {
        private static final long serialVersionUID = 1L;
    }

    public enum AsyncStartDownloadResult {

        /**
         * A download is already in progress.
         */
        DOWNLOAD_IN_PROGRESS,

        /**
         * Error accessing the filesystem.
         */
        FILE_ERROR,
        
        /**
         * The specified URL is malformed.
         */
        INVALID_URL_ERROR,
        
        /**
         * Download started successfully.
         */
        SUCCESS;
        
        public boolean success() {
            return this == SUCCESS;
        }
        
    }

    public enum AsyncDownloadError {

        /**
         * The download failed to connect to the host.
         */
        CONNECTION_ERROR,

        /**
         * The host returned a non HTTP 200 response code.
         */
        SERVER_ERROR,

        /**
         * The download was cancelled.
         */
        CANCELLED,
        
        /**
         * Connection timed out.
         */
        CONNECTION_TIMEOUT,

    }

    /**
     * Each callback is posted to the handler that begin() gives the DownloadThread, so it runs on
     * that handler's thread and never on the download thread.
     */
    public interface Observer {

        /**
         * Callback fired when a download progress updates.
         * <p>
         * This method will be called on the main thread.
         * 
         * @param asyncDownload
         *            The download task that triggered the callback.
         * @param percent
         *            The updated percentage.
         */
        public void onDownloadProgressChanged(@NonNull AsyncDownload asyncDownload, int percent);

        /**
         * Callback fired once a download completes.
         * <p>
         * This method will be called on the main thread.
         */
        public void onDownloadComplete(@NonNull AsyncDownload asyncDownload);

        /**
         * Callback fired once a download fails.
         * <p>
         * This method will be called on the main thread.
         */
        public void onDownloadFailed(@NonNull AsyncDownload asyncDownload,
                @NonNull AsyncDownloadError error);
    }

    // //////////////////////////////////////////////////////////////////////////////////////
    // CONSTRUCTOR
    // //////////////////////////////////////////////////////////////////////////////////////

    /**
     * Create a new download task.
     * <p>
     * Call begin() to start the download task asynchronously.
     * 
     * @param url
     *            The non null URL to be downloaded.
     * @param outputStream
     *            The stream the downloaded data is written to.
     * @param context
     *            The non null application context.
     * @param connectionTimeoutMs
     *            Passed to conn.setConnectTimeout() & conn.setReadTimeout()
     * @param observer
     *            The non null observer notified of download progress and result.
     */
    public AsyncDownload(@NonNull String url, @NonNull OutputStream outputStream,
            @NonNull Context context, int connectionTimeoutMs, @NonNull Observer observer) {
        L = new Logger("AsyncDownload").setPrefix(url);
        mUrl = url;
        mOutputStream = outputStream;
        mContext = context;
        mObserver = observer;
        mConnectionTimeoutMs = connectionTimeoutMs;
    }

    public AsyncDownload(@NonNull String url, @NonNull OutputStream outputStream,
            @NonNull Context context, @NonNull Observer observer) {
        this(url, outputStream, context, 0, observer);
    }

    // //////////////////////////////////////////////////////////////////////////////////////
    // PUBLIC
    // //////////////////////////////////////////////////////////////////////////////////////

    /**
     * Start downloading.
     */
    @NonNull
    public AsyncStartDownloadResult begin() {
        // The URL is parsed before the lock is taken, so a malformed string returns
        // INVALID_URL_ERROR without starting a thread or taking the wake lock.
        URL url;
        try {
            url = new URL(mUrl);
        } catch (MalformedURLException e) {
            L.e("begin", e.getMessage());
            e.printStackTrace();
            return AsyncStartDownloadResult.INVALID_URL_ERROR;
        }

        synchronized (ML) {
            // downloadThread is set here and never cleared in this class, so each instance runs at
            // most one download, and a second begin() returns DOWNLOAD_IN_PROGRESS even after the
            // first download has finished.
            if (ML.downloadThread == null) {
                L.d("begin starting download", mUrl);
                ML.downloadThread = new DownloadThread(url, Handler.main("AsyncDownload"));
                ML.downloadThread.start();
                // The wake lock is taken once the thread has started and is released in
                // onPostExecute after the result is posted back.
                mWakeLock.acquire(mContext);
                return AsyncStartDownloadResult.SUCCESS;
            } else {
                L.e("begin already started");
                return AsyncStartDownloadResult.DOWNLOAD_IN_PROGRESS;
            }
        }
    }

    /**
     * Cancel the download.
     */
    public void cancel() {
        // If cancel() comes after the last cancel check in run(), the download still finishes
        // normally; otherwise the observer gets onDownloadFailed with CANCELLED.
        synchronized (ML) {
            if (ML.downloadThread != null) {
                L.d("cancel");
                ML.downloadThread.cancel();
            } else {
                L.e("cancel already cancelled");
            }
        }
    }

    @NonNull
    public OutputStream getOutputStream() {
        return mOutputStream;
    }

    @NonNull
    public String getUrl() {
        return mUrl;
    }

    // //////////////////////////////////////////////////////////////////////////////////////
    // SYNC DownloadThread
    // //////////////////////////////////////////////////////////////////////////////////////

    private class DownloadThread extends Thread {

        /**
         * Written by cancel() on another thread and polled by run(), so it is atomic to keep the
         * write visible.
         */
        @NonNull
        final AtomicBoolean cancelled = new AtomicBoolean(false);      
        
        @NonNull
        final URL url;

        @NonNull
        final Handler handler;

        DownloadThread(@NonNull URL url, @NonNull Handler handler) {
            this.url = url;
            this.handler = handler;
        }

        @Override
        public void run() {
            L.d("run");

            HttpURLConnection connection = null;
            InputStream inputStream = null;
            AsyncDownloadError status;

            try {
                connection = HttpURLConnectionFactory.create(url);
                
                // One value bounds both the connect and each read; a read that runs past it throws
                // SocketTimeoutException and ends as CONNECTION_TIMEOUT.
                connection.setConnectTimeout(mConnectionTimeoutMs);
                connection.setReadTimeout(mConnectionTimeoutMs);
                
                connection.connect();
                
                // The flag is not looked at while connect() and getResponseCode() block, so it is
                // checked after each of them.
                if (cancelled.get()) {
                    throw new Cancelled();
                }

                final int responseCode = connection.getResponseCode();
                
                if (cancelled.get()) {
                    throw new Cancelled();
                }

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // 0 percent is posted before any data arrives, so observers see the start even
                    // when the content length is unknown.
                    publishProgress(0);

                    // getContentLength() returns -1 when the server sends no length; progress
                    // updates are then skipped and only the final result is reported.
                    int fileLength = connection.getContentLength();
                    
                    inputStream = connection.getInputStream();

                    // Starting at -1 lets the first chunk post its percentage even when it is 0.
                    // After that a chunk posts only when the integer percentage rises, which gives
                    // about one update per percent.
                    int progressPercentagePrevious = -1;

                    byte data[] = new byte[4096];
                    long total = 0;
                    int count;
                    while ((count = inputStream.read(data)) != -1) {
                        // interrupted() clears the thread's interrupt status as it reads it;
                        // either the interrupt or the flag ends the loop before the chunk is
                        // written.
                        if (interrupted() || cancelled.get()) {
                            throw new Cancelled();
                        }
                    
                        total += count;
                        if (fileLength > 0) { // only if total length is known
                            // Multiplying before dividing keeps precision: 4096 of 10000 bytes
                            // gives 409600 / 10000 = 40 percent.
                            int progressPercentage = (int) (total * 100 / fileLength);
                            if (progressPercentage > progressPercentagePrevious) {
                                progressPercentagePrevious = progressPercentage;
                                publishProgress(progressPercentage);
                            }
                        }
                        mOutputStream.write(data, 0, count);
                    }

                    // This check catches a cancel that came during the last read, which returned
                    // -1 and so skipped the check inside the loop.
                    if (cancelled.get()) {
                        throw new Cancelled();
                    }

                    L.d("run download complete");
                    status = null;

                } else {
                    final String responseMessage = connection.getResponseMessage();
                    L.e("run invalid response code", responseCode, responseMessage, url);
                    status = AsyncDownloadError.SERVER_ERROR;
                }

            } catch (Cancelled e) {
                L.w("run download cancelled");
                status = AsyncDownloadError.CANCELLED;
            } 
            catch (SocketTimeoutException e) {
                L.e("run SocketTimeoutException", e);
                status = AsyncDownloadError.CONNECTION_TIMEOUT;
            }
            catch (InterruptedIOException e) {
                // An interrupted read is the result of cancel()
                L.w("run download cancelled");
                status = AsyncDownloadError.CANCELLED;
            }
            catch (IOException e) {
                // Any other I/O failure, including a failed write to the output stream, ends as
                // CONNECTION_ERROR.
                L.e("run IOException", e);
                status = AsyncDownloadError.CONNECTION_ERROR;
            } finally {
                L.d("run closing");
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        L.e("run close input error", e.getMessage());
                        e.printStackTrace();
                    }
                }
                // The output stream is closed on every outcome, including failure and cancel, so
                // the caller cannot write to it after the download ends.
                try {
                    mOutputStream.close();
                } catch (IOException e) {
                    L.e("run close output error", e.getMessage());
                    e.printStackTrace();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // status is assigned in several branches, so it is copied to a final local that the
            // anonymous Runnable can capture.
            final AsyncDownloadError result = status;
            handler.post(new Runnable() {

                @Override
                public void run() {
                    onPostExecute(result);
                }
            });

        }

        private void publishProgress(final int progressPercent) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    mObserver.onDownloadProgressChanged(AsyncDownload.this, progressPercent);
                }
            });
        }

        /**
         * Runs on the handler's thread after run() has closed every stream; isHeld() keeps it from
         * releasing a wake lock that is not held.
         */
        private void onPostExecute(@Nullable AsyncDownloadError status) {
            L.d("onPostExecute");

            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }

            if (status != null) {
                mObserver.onDownloadFailed(AsyncDownload.this, status);
            } else {
                mObserver.onDownloadComplete(AsyncDownload.this);
            }
        }

        public void cancel() {
            cancelled.set(true);
            // The interrupt can break a blocking read with InterruptedIOException, which run()
            // also maps to CANCELLED; the flag covers calls that ignore interrupts.
            interrupt(); 
        }

    }

    // //////////////////////////////////////////////////////////////////////////////////////
    // MEM
    // //////////////////////////////////////////////////////////////////////////////////////

    private final class MustLock {

        /**
         * Read and written only inside synchronized (ML), which keeps begin() and cancel() from
         * racing on it.
         */
        @Nullable
        DownloadThread downloadThread;

    }

    // //////////////////////////////////////////////////////////////////////////////////////
    // DATA
    // //////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    private final MustLock ML = new MustLock();

    /**
     * Acquired in begin() and released in onPostExecute, so it covers the whole transfer.
     */
    @NonNull
    private final PowerPartialWakeLock mWakeLock = new PowerPartialWakeLock("AsyncDownload");

    @NonNull
    private final Logger L;

    @NonNull
    private final String mUrl;

    @NonNull
    private final OutputStream mOutputStream;
    
    @NonNull
    private final Context mContext;

    @NonNull
    private final Observer mObserver;
    
    /**
     * Applied to both the connect and read timeouts in run(); 0, the four-argument constructor's
     * value, means no time limit.
     */
    private final int mConnectionTimeoutMs;

}
