/*
 * Serves FIT workout files to the companion over a BLE characteristic. A start write looks up the
 * file for the requested workout and answers with a start response holding the full file size. A
 * background task then reads the file from the requested offset in 4096-byte blocks, gzips each
 * block and sends it as numbered data notifications. A stop write, a new start or a companion
 * disconnect cancels the task and purges queued FIT commands. All access to the single current
 * task goes through one monitor, and when a task ends a local broadcast reports the file path and
 * whether it reached COMPLETE.
 */
package com.ralrevio.bolt.service.btle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.bolt.service.sys.BFileManager;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.GZipHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.bolt.BoltFit.BStartFitTransferResult;
import com.ralrevio.connector.capabilities.bolt.BoltFit.BStopFitTransferResult;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.fit.BFitPacket;
import com.ralrevio.connector.packets.bolt.fit.BFitStartTransferPacket;
import com.ralrevio.connector.packets.bolt.fit.BFitStopTransferPacket;
import com.ralrevio.support.app.Hockey;
import com.ralrevio.support.intents.LocalIntentListener;
import com.ralrevio.support.stdworkout.StdFitFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;

/**
 * Handles the BOLT FIT characteristic. Used to transfer FIT files to the companion.
 */
public class BFitCharacteristic extends BCharacteristic {

    /**
     * Serves as both the monitor and the holder of the one current transfer; every read or write
     * of task happens inside synchronized(lock), and a null task means no transfer is running.
     */
    private static class MustLock {
        private TransferTask task;
    }

    @NonNull
    private static final Logger logger = new Logger("BFitCharacteristic");

    @NonNull
    private final MustLock lock = new MustLock();

    public BFitCharacteristic(@NonNull Parent owner) {
        super(owner, BTLECharacteristic.Type.BOLT_FIT);
    }

    /**
     * Return true if currently uploading FITs.
     */
    public boolean isTransferring() {
        synchronized (lock) {
            return lock.task != null;
        }
    }

    //
    // BCharacteristic
    //

    @Override
    protected byte[] onCharacteristicWriteRequest(@NonNull byte[] data) {
        // An empty write has no op code byte to read, so it is dropped without any notification.
        if (data.length == 0) {
            logger.e("<< onCharacteristicWriteRequest empty request - no data");
            return null;
        }

        Decoder decoder = new Decoder(data);
        // The first byte is the op code; the same decoder is then handed on, so each request
        // decoder reads only the remaining bytes.
        int op = decoder.uint8();

        BFitPacket.OpCode opCode = BFitPacket.OpCode.fromCode(op);

        // Unrecognized bytes are answered with a notification carrying the UNKNOWN_OP_CODE code
        // followed by the offending byte.
        if (opCode == null) {
            logger.e("<< onCharacteristicWriteRequest unrecognized opCode", op);
            sendNotif(Packet.Type.BUnknownOpCodePacket,
                    new byte[]{(byte) BFitPacket.OpCode.UNKNOWN_OP_CODE.getCode(), (byte) op});
            return null;
        }

        logger.i("<< onCharacteristicWriteRequest", opCode);

        switch (opCode) {
            case START_TRANSFER:
                // A request that fails to decode is only logged; the companion gets no response.
                BFitStartTransferPacket.Req startReq = BFitStartTransferPacket.decodeReq(decoder);
                if (startReq != null) {
                    logger.i("<< BFitStartTransferPacket", startReq);
                    handleReq_StartTransfer(startReq);
                } else {
                    logger.e("<< BFitStartTransferPacket decode failed");
                }
                break;

            case STOP_TRANSFER:
                BFitStopTransferPacket.Req stopReq = BFitStopTransferPacket.decodeReq(decoder);
                if (stopReq != null) {
                    logger.i("<< BFitStopTransferPacket", stopReq);
                    // A stop from the companion carries OK as its default result;
                    // handleReq_StopTransfer may change it to WORKOUT_NOT_FOUND.
                    handleReq_StopTransfer(stopReq.getWorkoutId(), BStopFitTransferResult.OK);
                } else {
                    logger.e("<< BWorkoutStopTransferPacket decode failed");
                }
                break;

            // These op codes belong to the data packets this class sends itself, so receiving one
            // is answered the same way as an unknown op code.
            case UNKNOWN_OP_CODE:
            case SAMPLE_PART:
            case SAMPLE_LAST_PART:
                logger.e("onCharacteristicWriteRequest unexpected op code", opCode);
                sendNotif(Packet.Type.BUnknownOpCodePacket,
                        new byte[]{(byte) BFitPacket.OpCode.UNKNOWN_OP_CODE.getCode(), (byte) op});
                break;

            // Reached only for op codes not listed above; besides the notification it raises an
            // assertion with the op code name.
            default:
                Hockey.assert_(opCode.name());
                logger.e("onCharacteristicWriteRequest unexpected op code", opCode);
                sendNotif(Packet.Type.BUnknownOpCodePacket,
                        new byte[]{(byte) BFitPacket.OpCode.UNKNOWN_OP_CODE.getCode(), (byte) op});
                break;
        }
        // Every path returns null, so replies travel only as notifications.
        return null;
    }

    /**
     * Runs wholly under the lock, so no other start, stop or task completion can interleave. Any
     * running transfer is cancelled first, which also sends a CANCELLED stop response for it. The
     * first matching FIT file is then opened at the requested offset. For example, a 10000-byte
     * file requested from offset 2000 gives a task with 8000 bytes to send, while the response
     * reports 10000 as the file size.
     */
    private void handleReq_StartTransfer(@NonNull BFitStartTransferPacket.Req req) {
        int workoutId     = req.getWorkoutId();
        long fileOffset = req.getFileOffset();
        // Stays 0 in the response whenever no task is created.
        long fileSizeInRsp = 0L;

        BStartFitTransferResult startFitTransferResult;

        synchronized (lock) {
            if (lock.task != null) {
                // Stop the current transfer (65535 is the wildcard workout id)
                logger.w("handleReq_StartTransfer transfer in progress, stopping");
                // Monitors are reentrant, so this nested call takes the same lock again; it also
                // clears the task slot, so the code below starts with no task.
                handleReq_StopTransfer(65535, BStopFitTransferResult.CANCELLED);
            }

            File fitFolder = BFileManager.get().getFitFolder();
            if (fitFolder != null) {
                // Files are matched by this device's id and the requested workout id.
                List<StdFitFile> files = StdFitFile.query(fitFolder,
                        BBtleManager.get().getDeviceId(), req.getWorkoutId());
                int numFiles = files.size();

                if (numFiles == 0) {
                    logger.e("handleReq_StartTransfer FIT not found", workoutId);
                    startFitTransferResult = BStartFitTransferResult.FIT_NOT_FOUND;
                } else {
                    if (numFiles > 1) {
                        logger.e("handleReq_StartTransfer multiple FIT files found, using first",
                                numFiles);
                    }

                    try {
                        StdFitFile stdFitFile = files.get(0);

                        long fileSize = stdFitFile.getFile().length();
                        long bytesToSend = fileSize - fileOffset;

                        // The constructor opens and seeks the file, so a missing file surfaces
                        // here as FileNotFoundException, caught before the more general
                        // IOException. An offset past the end gives a negative byte count, which
                        // the task clamps to 0 so it completes at once.
                        lock.task = new TransferTask(stdFitFile, fileOffset, bytesToSend);
                        startFitTransferResult = BStartFitTransferResult.OK;
                        fileSizeInRsp = fileSize;
                    } catch (FileNotFoundException e) {
                        logger.e("handleReq_StartTransfer FileNotFoundException", e);
                        startFitTransferResult = BStartFitTransferResult.FIT_NOT_FOUND;
                    } catch (IOException e) {
                        logger.e("handleReq_StartTransfer IOException", e);
                        startFitTransferResult = BStartFitTransferResult.FIT_DECODING_ERROR;
                    }
                }
            } else {
                logger.e("handleReq_StartTransfer FS error");
                startFitTransferResult = BStartFitTransferResult.FIT_DECODING_ERROR;
            }

            // The start response is issued before the task starts, so it precedes any data packet
            // the task sends.
            byte[] bs = BFitStartTransferPacket.encodeRsp(0, workoutId, fileOffset,
                    startFitTransferResult, fileSizeInRsp);

            sendNotif(Packet.Type.BFitStartTransferPacket, bs);

            // lock.task is non-null here only when this request created it, because any earlier
            // task was cleared above.
            if (lock.task != null) {
                lock.task.start();
            }
        }
    }

    @NonNull
    @Override
    protected Logger L() {
        return logger;
    }

    /**
     * Sends its response after leaving the lock, and so after stopTransfer purged the queue, so
     * the response itself is not removed. With no task running, the requested id and the given
     * result are echoed back unchanged, including the wildcard id.
     */
    private void handleReq_StopTransfer(int reqWorkoutId, @NonNull BStopFitTransferResult stopFitTransferResult) {
        synchronized (lock) {
            if (lock.task != null) {
                int actWorkoutId = lock.task.stdFitFile.getWorkoutId();
                // 65535 is the wildcard workout id
                if (reqWorkoutId == 65535) {
                    logger.i("handleReq_StopTransfer wildcard workout id detected");
                    // Substituting the real id makes the response name the workout actually
                    // stopped.
                    reqWorkoutId = actWorkoutId;
                }

                if (reqWorkoutId == actWorkoutId) {
                    logger.i("handleReq_StopTransfer stopping", reqWorkoutId);
                    stopTransfer();
                } else {
                    logger.w("handleReq_StopTransfer invalid workout id req=", reqWorkoutId, "act=", actWorkoutId);
                    stopFitTransferResult = BStopFitTransferResult.WORKOUT_NOT_FOUND;
                }
            } else {
                logger.w("handleReq_StopTransfer task not found", reqWorkoutId);
            }
        }

        byte[] bs = BFitStopTransferPacket.encodeRsp(reqWorkoutId, stopFitTransferResult);
        // This response uses the workout stop packet type, which clearFitTransferQueue does not
        // purge; a finishing task's own stop uses the FIT stop type instead.
        sendNotif(Packet.Type.BWorkoutStopTransferPacket, bs);
    }

    @Override
    void onCompanionDisconnected() {
        logger.w("onCompanionDisconnected");
        super.onCompanionDisconnected();
        // No stop response is sent here. The cancelled task later finds its slot cleared and sends
        // none either, though the completion broadcast still fires.
        stopTransfer();
    }

    /**
     * The queue is purged and the task cancelled while the lock is held. The data loop checks
     * cancellation under the same lock, so no data packet can be queued after the purge. Clearing
     * the slot also marks the task as no longer current for its onComplete.
     */
    private void stopTransfer() {
        synchronized (lock) {
            if (lock.task != null) {
                logger.i("stopTransfer");
                clearFitTransferQueue();
                lock.task.stop();
                lock.task = null;
            } else {
                logger.i("stopTransfer already stopped");
            }
        }
    }

    /**
     * Removes pending FIT start, stop and data commands from the parent's command queue.
     */
    private void clearFitTransferQueue() {
        BCharacteristic.Parent owner = getParent();

        // Purging all three types drops a half-sent transfer together with any queued start or
        // stop notifications for it.
        int numPendingCmdsCleared  = owner.clearCmdsWithPacketType(Packet.Type.BFitStartTransferPacket);
                numPendingCmdsCleared += owner.clearCmdsWithPacketType(Packet.Type.BFitStopTransferPacket);
                numPendingCmdsCleared += owner.clearCmdsWithPacketType(Packet.Type.BFitDataPacket);

        logger.i("clearFitTransferQueue", numPendingCmdsCleared);
    }

    //
    // TransferTask AsyncTask
    //

    @SuppressLint("StaticFieldLeak")
    private class TransferTask extends AsyncTask<Void, Void, BStopFitTransferResult> {
        /**
         * Per-task logger whose prefix is set to the workout id in the constructor.
         */
        @NonNull
        private final Logger logger = new Logger("BFitCharacteristic-TransferTask");
        @NonNull
        final StdFitFile stdFitFile;

        @NonNull
        final RandomAccessFile raf;

        // Cached file path for the completion broadcast
        @NonNull
        final String mFitFilePath;

        /**
         * Bytes still to read from the file; after construction only the background loop
         * decrements it.
         */
        long bytesRemaining;

        /**
         * As an inner class, the task uses the outer characteristic's lock, sendNotif, packet size
         * and context.
         */
        private TransferTask(@NonNull StdFitFile stdFitFile, long fileOffset, long bytesRemaining)
                throws IOException {
            this.stdFitFile = stdFitFile;
            mFitFilePath = stdFitFile.getFile().getAbsolutePath();
            if (bytesRemaining < 0) {
                logger.e("TransferTask invalid bytesToSend", bytesRemaining, "setting 0");
                bytesRemaining = 0;
            }
            this.bytesRemaining = bytesRemaining;
            raf = new RandomAccessFile(stdFitFile.getFile(), "r");
            raf.seek(fileOffset);
            logger.setPrefix("" + stdFitFile.getWorkoutId());
        }

        @Override
        @NonNull
        protected final BStopFitTransferResult doInBackground(Void... voids) {
            // Read once, so the packet size stays fixed for the whole transfer.
            int maxBtleWriteSize = getMaxPacketSize();

            logger.v("doInBackground sending", stdFitFile, "using maxPacketSize", maxBtleWriteSize);

            int partOpCode   = BFitPacket.OpCode.SAMPLE_PART.getCode();
            int lastPartCode = BFitPacket.OpCode.SAMPLE_LAST_PART.getCode();
            // The packet number runs across blocks: it seeds each block's encoding and is
            // incremented per packet sent.
            int pn = 0;

            // Each block is compressed and split into packets on its own.
            final int READ_BLOCK_SIZE = 4096;

            while (!isCancelled()) {
                try {
                    // For 8000 bytes to send, the reads are 4096 and then 3904; after that
                    // bytesToRead is 0 and the task returns COMPLETE.
                    int bytesToRead = (int) Math.min(READ_BLOCK_SIZE, bytesRemaining);
                    if (bytesToRead > 0) {
                        byte[] srcBytes = new byte[bytesToRead];
                        int bytesRead = raf.read(srcBytes);
                        bytesRemaining -= bytesRead;
                        logger.v("doInBackground bytesRead=" + bytesRead, "bytesRemaining=" + bytesRemaining);

                        if (bytesRead > 0) {
                            // Reduce final array to its 'real' size
                            // the final byte[] will be compressed
                            // and should only contain valuable data
                            if (bytesRead != READ_BLOCK_SIZE) {
                                // Normally only the last block is short; trimming it keeps the
                                // unused zero bytes out of the compressed data.
                                srcBytes = Arrays.copyOf(srcBytes, bytesRead);
                            }

                            int srcSize = srcBytes.length;
                            byte[] zip = GZipHelper.compress(srcBytes, srcBytes);
                            int zipSize = zip.length;
                            // The ratio is for the log only; for example, 4096 bytes compressed to
                            // 1024 gives 25. srcSize is at least 1 here, so there is no division
                            // by zero.
                            int perc = zipSize * 100 / srcSize;

                            Array<byte[]> packets = BlobUtils.encodeBlobToPackets(zip, null,
                                    pn, partOpCode, lastPartCode, maxBtleWriteSize);

                            logger.v("doInBackground sending", srcSize, ">", zipSize, "bytes over", packets.size(), "packets", perc + "% compression");

                            for (byte[] packet : packets) {
                                synchronized (lock) {
                                    // Checked under the lock so nothing is queued once
                                    // stopTransfer has cleared the queue.
                                    if (isCancelled()) {
                                        // This break leaves only the packet loop; the outer while
                                        // then sees the cancellation and returns CANCELLED.
                                        break;
                                    }
                                    sendNotif(Packet.Type.BFitDataPacket, null, packet, "" + pn);
                                }
                                pn++;
                                // Keeps the packet number within one byte, so 255 plus one wraps
                                // to 0.
                                pn &= 0xFF;
                            }
                        } else {
                            // No more data available
                            logger.e("doInBackground more data expected, but not available, send COMPLETE");
                            // A read that returns no data means the file ended before the expected
                            // count, which is still reported as COMPLETE.
                            return BStopFitTransferResult.COMPLETE;
                        }
                    } else {
                        logger.v("doInBackground no more data needed, COMPLETE");
                        return BStopFitTransferResult.COMPLETE;
                    }
                } catch (IOException e) {
                    logger.e("doInBackground IOException", e);
                    e.printStackTrace();
                    // Any IOException inside the loop ends the transfer as FIT_DECODING_ERROR.
                    return BStopFitTransferResult.FIT_DECODING_ERROR;
                }
            }

            return BStopFitTransferResult.CANCELLED;
        }

        @Override
        protected void onPostExecute(@NonNull BStopFitTransferResult stopFitTransferResult) {
            onComplete(stopFitTransferResult);
        }

        @Override
        protected void onCancelled(@Nullable BStopFitTransferResult stopFitTransferResult) {
            if (stopFitTransferResult == null) {
                stopFitTransferResult = BStopFitTransferResult.CANCELLED;
            }
            onComplete(stopFitTransferResult);
        }

        /**
         * Runs on the main thread, reached through either onPostExecute or onCancelled.
         */
        private void onComplete(@NonNull BStopFitTransferResult stopFitTransferResult) {
            logger.i("onComplete", stopFitTransferResult);
            synchronized (lock) {
                // Only the task that is still current reports its stop. A stopped or replaced task
                // sends nothing after its queue was cleared.
                if (this.equals(lock.task)) {
                    byte[] bs = BFitStopTransferPacket.encodeRsp(stdFitFile.getWorkoutId(), stopFitTransferResult);
                    sendNotif(Packet.Type.BFitStopTransferPacket, bs);
                }
            }

            // isComplete is true only for COMPLETE; CANCELLED and errors report false.
            Listener.notifyTransferPartComplete(getContext(), mFitFilePath,
                    stopFitTransferResult == BStopFitTransferResult.COMPLETE);

            // Clears the slot only if it still holds this task, so an old task finishing late
            // cannot wipe out a newer transfer started in between.
            synchronized (lock) {
                if (lock.task == null) {
                    logger.i("onComplete task already cleared");
                } else if (lock.task.equals(this)) {
                    logger.i("onComplete clearing task");
                    lock.task = null;
                } else {
                    logger.e("onComplete cannot clear task, not me");
                }
            }
        }

        void start() {
            logger.i("start");
            // The thread pool executor keeps the transfer from waiting behind other AsyncTasks on
            // the default serial executor.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        void stop() {
            logger.i("stop");
            // cancel(true) may interrupt the worker thread; the loop also polls isCancelled
            // between blocks and before each packet.
            cancel(true);
        }
    }

    //
    // BFitCharacteristic.Listener
    //

    public static class Listener extends LocalIntentListener {

        /**
         * The prefix keeps this action name apart from other local broadcasts.
         */
        @NonNull
        private static final String PREFIX = "BFitCharacteristic.";

        // action

        @NonNull
        private static final String TRANSFER_COMPLETE = PREFIX + "TRANSFER_COMPLETE";

        @Override
        protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
            switch (action) {

                // A broadcast without a path is ignored; a missing isComplete extra reads as
                // false.
                case TRANSFER_COMPLETE: {
                    String fitFilePath = intent.getStringExtra("fitFilePath");
                    boolean isComplete = intent.getBooleanExtra("isComplete", false);

                    if (fitFilePath != null) {
                        onTransferComplete(fitFilePath, isComplete);
                    }
                    break;
                }
            }
        }

        @Override
        protected final void populateFilter(@NonNull IntentFilter filter) {
            // Registers for the only action this listener handles.
            filter.addAction(TRANSFER_COMPLETE);
        }

        //
        // BFitCharacteristic.Listener
        //

        protected void onTransferComplete(@NonNull String fitFilePath, boolean isComplete) {
        }

        /**
         * Sent after each task ends, whether it finished, failed or was cancelled; subclasses
         * receive it through onTransferComplete.
         */
        private static void notifyTransferPartComplete(@NonNull Context context,
                                                       @NonNull String fitFilePath, boolean isComplete) {
            Intent intent = new Intent(TRANSFER_COMPLETE);
            intent.putExtra("fitFilePath", fitFilePath);
            intent.putExtra("isComplete", isComplete);
            sendLocalBroadcast(context, intent);
        }
    }
}
