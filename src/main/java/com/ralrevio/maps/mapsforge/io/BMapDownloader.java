/*
 * Downloads the job's source URL to its destination file on a worker thread, writing first to a
 * sibling file with a ".part" suffix and renaming it into place only after the whole body has been
 * copied. downloadSync drives the sequence: a HEAD request whose size is only logged, then a GET
 * built by getURLConnection with timeouts, then getInputStream to undo gzip encoding, then a 1 KB
 * copy loop. On any IOException the partial file is removed and the exception goes on to the
 * caller, and an existing destination is left untouched.
 */
package com.ralrevio.maps.mapsforge.io;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.net.HttpURLConnectionFactory;
import com.ralrevio.common.threading.ThreadChecker;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;

import org.mapsforge.core.util.IOUtils;

public class BMapDownloader {

    private static final Logger L = new Logger("BMapDownloader");

    /**
     * Timeouts in milliseconds. They are applied to the GET connection only; fetchFileSize does
     * not set them on its HEAD request.
     */
    private static final int TIMEOUT_CONNECT = 5000;
    private static final int TIMEOUT_READ = 10000;

    @NonNull
    private final BMapDownloadJob mJob;

    BMapDownloader(@NonNull BMapDownloadJob job) {
        this.mJob = job;
    }

    @WorkerThread
    public void downloadSync() throws IOException {
        ThreadChecker.assertWorker();

        File destinationFile = mJob.getDestinationFile();
        // The partial download goes beside the target, so an interrupted copy never leaves a
        // truncated file under the final name; the catch block deletes it.
        File destinationPart = new File(destinationFile.getAbsolutePath() + ".part");
        InputStream inputStream = null;
        BufferedOutputStream outputStream = null;

        try {

            // Used only for the log line below. It is -1 when the HEAD request fails or the server
            // reports no length.
            int fileSize = fetchFileSize();

            L.v("download starting download", mJob.getSourceURL(), "size=" + fileSize);

            inputStream = getInputStream(getURLConnection(mJob.getSourceURL()));

            if (inputStream == null) {
                throw new IOException("no stream");
            }

            File parentFile = destinationFile.getParentFile();

            // Missing parent directories are created here, but a failure is only logged; the
            // FileOutputStream below would then fail with an IOException.
            if (parentFile != null) {
                if (!parentFile.isDirectory() && !parentFile.mkdirs()) {
                    L.e("download mkdirs FAILED", parentFile);
                }
            } else {
                L.e("download no parentFile", destinationFile);
            }

            byte[] buffer = new byte[1024];
            int length;
            outputStream = new BufferedOutputStream(new FileOutputStream(destinationPart));

            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }

            // Closing here flushes the buffer before the rename. Nulling the reference keeps the
            // finally block from closing it a second time.
            outputStream.close();
            outputStream = null;

            // The old destination is removed first because File.renameTo can fail when the target
            // already exists on some platforms.
            if (destinationFile.isFile()) {
                if (!destinationFile.delete()) {
                    L.e("downloadSync delete FAILED", destinationFile);
                }
            }

            // A rename failure is only logged. The method then returns normally, with the data
            // remaining in the .part file.
            if (!destinationPart.renameTo(destinationFile)) {
                L.e("download rename FAILED", destinationPart);
            }

            L.v("download finished", destinationFile);

        } catch (IOException e) {
            L.e("download IOException", e);

            // This runs for failures at any step, including before the .part file exists; in that
            // case delete returns false and only a log line results.
            if (!destinationPart.delete()) {
                L.e("download delete FAILED", destinationPart);
            }

            throw e; // rethrow

        } finally {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outputStream);
        }
    }

    /**
     * Sends a HEAD request and returns the Content-Length header, or -1 when the header is absent
     * or any IOException occurs. Calling getInputStream makes the request execute, and the
     * connection is disconnected in every case.
     */
    @WorkerThread
    private int fetchFileSize() {
        ThreadChecker.assertWorker();
        HttpURLConnection connection = null;
        try {
            connection = HttpURLConnectionFactory.create(mJob.getSourceURL(), "HEAD");
            connection.getInputStream();
            return connection.getContentLength();
        } catch (IOException e) {
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Wraps the body in a GZIPInputStream when the Content-Encoding header is exactly "gzip", so
     * the file holds decompressed bytes. Any other encoding, or none, is returned as is.
     */
    @Nullable
    private static InputStream getInputStream(@NonNull URLConnection urlConnection) throws IOException {
        if ("gzip".equals(urlConnection.getContentEncoding())) {
            L.v("getInputStream using GZip stream");
            return new GZIPInputStream(urlConnection.getInputStream());
        }
        return urlConnection.getInputStream();
    }

    @NonNull
    private static URLConnection getURLConnection(@NonNull URL url) throws IOException {
        URLConnection urlConnection = HttpURLConnectionFactory.create(url);
        urlConnection.setConnectTimeout(TIMEOUT_CONNECT);
        urlConnection.setReadTimeout(TIMEOUT_READ);
        return urlConnection;
    }

}
