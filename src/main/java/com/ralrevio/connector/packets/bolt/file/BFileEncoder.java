/*
 * Streams a byte range of a file as blob packets on an AsyncTask thread. Each packet goes to the
 * subclass through onPacket, and the final result code goes through onComplete. The constructor
 * opens the file and seeks to the start offset; start() launches the task once and stop() cancels
 * it. Each loop pass reads up to 4096 bytes, optionally gzips them and splits them with BlobUtils
 * using maxPacketSize. The remaining-byte count and the started flag sit in one lock object shared
 * by the worker thread, start() and getProgressPercent(). The file is closed when the task
 * finishes or is cancelled.
 */
package com.ralrevio.connector.packets.bolt.file;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.GZipHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public abstract class BFileEncoder {

    /**
     * Holds state that is read and changed only while synchronized on the ML instance: the bytes
     * still to read from the range, and whether the task has been launched.
     */
    private static class MustLock {
        long bytesRemaining;
        boolean started;
    }

    @NonNull
    private final MustLock ML = new MustLock();

    final int requestId;

    @NonNull
    final File file;

    @NonNull
    final RandomAccessFile raf;

    final int maxPacketSize;

    final boolean zip;

    private final long totalBytes;

    // Result codes: 0 = complete, 1 = cancelled, 2 = failed
    @SuppressLint("StaticFieldLeak")
    @NonNull
    private final AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

        @NonNull
        @Override
        protected final Integer doInBackground(Void... voids) {
            L().v("doInBackground sending", file, "using maxPacketSize", maxPacketSize);
            // seq counts packets across every chunk, while partIndex restarts at 0 for each chunk,
            // so onPacket receives both numberings.
            int seq = 0;

            while (!isCancelled()) {
                try {

                    byte[] distData;
                    int distDataLength;

                    synchronized (ML) {
                        // Chunk size is capped at 4096 bytes whatever maxPacketSize is. For
                        // example, with limit 10000 the passes read 4096, 4096 and 1808 bytes, and
                        // the next pass finds 0 remaining and completes.
                        int maxBytesToRead = (int) Math.min(4096L, ML.bytesRemaining);
                        if (maxBytesToRead <= 0) {
                            L().v("doInBackground no more data needed, COMPLETE");
                            return 0;
                        }

                        distData = new byte[maxBytesToRead];
                        // The read and the decrement happen under the same lock, so
                        // getProgressPercent never sees the file position and bytesRemaining out
                        // of step.
                        int bytesRead = raf.read(distData);
                        ML.bytesRemaining -= bytesRead;
                        distDataLength = bytesRead;
                        L().v("doInBackground bytesRead=" + bytesRead, "bytesRemaining=" + ML.bytesRemaining);
                    }

                    // An empty read before bytesRemaining reaches zero ends the transfer with
                    // result 0, the same code as a full send.
                    if (distDataLength <= 0) {
                        L().e("doInBackground more data expected, but not available, send COMPLETE");
                        return 0;
                    } else if (distDataLength != distData.length) {
                        // Trimming to the bytes actually read keeps stale zeros out of compression
                        // and packetization.
                        distData = Arrays.copyOf(distData, distDataLength);
                    }

                    final int srcLength = distData.length;

                    if (zip) {
                        distData = GZipHelper.compress(distData, distData);
                    }

                    final int distLength = distData.length;
                    // Used only for logging: 4096 source bytes compressed to 1024 gives 25.
                    // srcLength is at least 1 here, because empty reads returned above.
                    final int compressionPC = distLength * 100 / srcLength;

                    final int opCodeBlobData = BFilePacket.OpCode.FILE_DATA.getCode();
                    final int opCodeBlobDataLast = BFilePacket.OpCode.FILE_DATA_LAST.getCode();
                    // Each chunk is encoded on its own with the same requestId. How the FILE_DATA
                    // and FILE_DATA_LAST opcodes are assigned to the parts is left to BlobUtils.
                    final Array<byte[]> parts = BlobUtils.encodeBlobToPackets(distData, requestId, 0, opCodeBlobData, opCodeBlobDataLast, maxPacketSize);

                    final int totalParts = parts.size();

                    L().v("doInBackground sending", srcLength, ">", distLength, "bytes over", totalParts, "packets", compressionPC + "% compression");

                    if (totalParts > 0) {
                        for (int partIndex = 0; partIndex < totalParts; partIndex++, seq++) {
                            final byte[] part = parts.get(partIndex);
                            onPacket(part, partIndex, seq);
                        }
                    }
                } catch (IOException e) {
                    // Any read or compression IOException stops the stream with result 2;
                    // onPostExecute then closes the file.
                    L().e("doInBackground IOException", e);
                    e.printStackTrace();
                    return 2;
                }
            }

            // Reached only when the loop sees cancellation; AsyncTask then delivers to onCancelled
            // instead of onPostExecute.
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            closeFile();
            onComplete(result);
        }

        @Override
        protected void onCancelled(Integer result) {
            closeFile();
            onComplete(1);
        }
    };

    private void closeFile() {
        try {
            raf.close();
        } catch (IOException e) {
            L().e("closeFile IOException", e);
        }
    }

    /**
     * start is the byte offset to seek to and limit is the number of bytes to send from there. If
     * the seek fails, the file is closed before the exception propagates.
     */
    public BFileEncoder(int requestId,
                        @NonNull File file,
                        long start,
                        long limit,
                        int maxPacketSize,
                        boolean zip) throws IOException {
        this.requestId = requestId;
        this.file = file;
        this.ML.bytesRemaining = limit;
        this.totalBytes = limit;
        this.maxPacketSize = maxPacketSize;
        this.zip = zip;

        raf = new RandomAccessFile(file, "r");
        try {
            raf.seek(start);
        } catch (IOException e) {
            try {
                raf.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
    }

    public int getRequestId() {
        return requestId;
    }

    public void start() {
        // An AsyncTask can be executed only once, so the started flag makes repeated calls a
        // logged no-op.
        synchronized (ML) {
            if (ML.started) {
                L().i("start already started");
            } else {
                L().i("start");
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                ML.started = true;
            }
        }
    }

    public void stop() {
        L().i("stop");
        // cancel(true) may interrupt the worker; the loop also checks isCancelled before each
        // chunk.
        task.cancel(true);
    }

    @Override
    public String toString() {
        return "BFileEncoder [requestId=" + requestId + " " + file + "]";
    }

    /**
     * Counts bytes already read, not bytes already handed to onPacket. For example, limit 10000
     * with 1808 remaining gives 8192*100/10000 = 81. The zero check avoids dividing by zero for an
     * empty range.
     */
    protected int getProgressPercent() {
        if (totalBytes == 0) {
            return 0;
        } else {
            synchronized (ML) {
                return (int) ((100 * (totalBytes - ML.bytesRemaining)) / totalBytes);
            }
        }
    }

    @NonNull
    protected abstract Logger L();

    /**
     * Called on the background thread, once per packet in send order.
     */
    protected abstract void onPacket(@NonNull byte[] packet, int partIndex, int seq);

    /**
     * Called on the main thread with 0 for complete, 1 for cancelled or 2 for failed.
     */
    protected abstract void onComplete(int resultCode);
}
