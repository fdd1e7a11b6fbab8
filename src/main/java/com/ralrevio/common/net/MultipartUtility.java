/*
 * Writes the parts of a form body straight to the stream it is given. Each addStringBody or
 * addFileBody call writes one part: a boundary line, headers, a blank line, the content and a
 * CRLF. finish must come last: it writes the closing "--boundary--" line, flushes and closes the
 * stream, and closes the file stream kept by addFileBody.
 */
package com.ralrevio.common.net;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Writes a multipart/form-data body to an output stream.
 */
public class MultipartUtility {

    @NonNull
    private static final String BOUNDARY_HYPHENS = "--";

    @NonNull
    private static final String CONTENT_TYPE_CHARSET = "UTF-8";

    @NonNull
    private static final String CR_LF = "\r\n";

    @NonNull
    private DataOutputStream mOutputStream;

    /**
     * Written as given after the hyphens, so it must match the boundary announced in the request's
     * Content-Type header.
     */
    @NonNull
    private final String mMultipartBoundary;

    /**
     * Opened by addFileBody and left open until finish closes it.
     */
    @Nullable
    private FileInputStream mFileInputStream;

    public interface UploadListener {
        void onFileUploadProgress(int progress);
    }

    @Nullable
    private UploadListener mUploadListener;

    public MultipartUtility(@NonNull DataOutputStream outputStream, @NonNull String multipartBoundary) {
        mOutputStream = outputStream;
        mMultipartBoundary = multipartBoundary;
    }

    public void addFileBody(@NonNull String name, @NonNull File file) throws IOException {
        mOutputStream.writeBytes(BOUNDARY_HYPHENS + mMultipartBoundary + CR_LF);
        mOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getName() + "\"" + CR_LF);
        mOutputStream.writeBytes(CR_LF);

        mFileInputStream = new FileInputStream(file.getAbsoluteFile());

        // Chunks are sized from available() and capped at 64 KiB; for an empty file available() is
        // 0, the buffer has zero length, the first read returns 0 and no content is written.
        int bufferSize = 65536;
        int bytesAvailable = mFileInputStream.available();
        bufferSize = Math.min(bytesAvailable, bufferSize);

        byte[] buffer = new byte[bufferSize];
        long fileSize = file.length();
        long bytesReadTotal = 0;

        int bytesRead = mFileInputStream.read(buffer, 0, bufferSize);
        while (bytesRead > 0) {
            mOutputStream.write(buffer, 0, bytesRead);

            // The running total only grows while a listener is set, so set it before this call to
            // get progress.
            if (mUploadListener != null) {
                bytesReadTotal += bytesRead;
                // Computed in long before the cast so large files do not overflow: 40,000 of
                // 160,000 bytes gives 4,000,000 / 160,000 = 25.
                int percentComplete = (int) (100 * bytesReadTotal / fileSize);
                mUploadListener.onFileUploadProgress(percentComplete);
            }

            bytesAvailable = mFileInputStream.available();
            bufferSize = Math.min(bytesAvailable, 65536);
            bytesRead = mFileInputStream.read(buffer, 0, bufferSize);
        }
        mOutputStream.writeBytes(CR_LF);
    }

    public void addStringBody(@NonNull String name, @NonNull String value) throws IOException {
        mOutputStream.writeBytes(BOUNDARY_HYPHENS + mMultipartBoundary + CR_LF);
        mOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + CR_LF);
        mOutputStream.writeBytes("Content-Type: text/plain; charset=" + CONTENT_TYPE_CHARSET + CR_LF);
        mOutputStream.writeBytes(CR_LF);
        // The value is encoded in the charset declared in the part header.
        mOutputStream.write(value.getBytes(CONTENT_TYPE_CHARSET));
        mOutputStream.writeBytes(CR_LF);
    }

    public void finish() throws IOException {
        mOutputStream.writeBytes(BOUNDARY_HYPHENS + mMultipartBoundary + BOUNDARY_HYPHENS + CR_LF);
        mOutputStream.flush();
        // Closes the caller's stream as well, so nothing more can be written after finish.
        mOutputStream.close();

        if (mFileInputStream != null) {
            mFileInputStream.close();
        }
    }

    public void setUploadListener(@NonNull UploadListener uploadListener) {
        mUploadListener = uploadListener;
    }
}
