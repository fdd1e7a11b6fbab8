/*
 * Serves a Bluetooth LE file characteristic for a companion device. Each write is routed by its
 * first byte: file-info queries, start-transfer requests and file-data packets go to three
 * StdBlobReceiver instances, and stop requests are handled inline. A PULL streams a local file out
 * as BFileDataPacket notifications through a single MyBFileEncoder. A PUSH is remembered by
 * request id, and the FILE_DATA blobs that follow are appended to the target file. All transfer
 * state lives in one MustLock object and is read or changed only while synchronized on it, because
 * requests, encoder callbacks and disconnects can arrive from different paths.
 */
package com.ralrevio.bolt.service.btle;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.bolt.service.sys.BFileManager;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.GZipHelper;
import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.bolt.BoltFile;
import com.ralrevio.connector.capabilities.bolt.BoltFileQuery;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.IBlob;
import com.ralrevio.connector.packets.bolt.blob.StdBlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResult;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResultCode;
import com.ralrevio.connector.packets.bolt.file.BFileEncoder;
import com.ralrevio.connector.packets.bolt.file.BFileGetInfosCodec;
import com.ralrevio.connector.packets.bolt.file.BFileInfosCodec;
import com.ralrevio.connector.packets.bolt.file.BFilePacket;
import com.ralrevio.connector.packets.bolt.file.BFileStartTransferCodec;
import com.ralrevio.connector.packets.bolt.file.BFileStopTransferPacket;
import com.ralrevio.support.app.Hockey;
import com.ralrevio.support.intents.LocalIntentListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Every reply to the companion goes out through sendNotif with a Packet.Type.
 * onCharacteristicWriteRequest itself always returns null, so nothing is answered in the write
 * response.
 */
public class BFileCharacteristic extends BCharacteristic {

    /**
     * Looks for the request id in the active PULL first, then among the remembered PUSH requests.
     * Ids that match neither get a stop response with result 1. Holding the lock for the whole
     * lookup keeps a concurrent start or completion from changing either slot midway.
     */
    private void onStopTransferReq(@NonNull BFileStopTransferPacket.Req decoded) {
        synchronized (lock) {
            final int requestId = decoded.getRequestId();
            
            //
            // BFileOperation.PULL
            //
            
            if (lock.fileEncoder != null && lock.fileEncoder.getRequestId() == requestId) {
                Log.i(TAG, "onStopTransferReq stopping PULL", requestId);
                // No stop response is sent from this branch. In this class, the only stop response
                // for a PULL comes from MyBFileEncoder.onComplete.
                lock.fileEncoder.stop();
                
                return;
            }
            
            //
            // BFileOperation.PUSH
            //
            
            BFileStartTransferCodec.Req req = lock.pushRequests.get(requestId);
            
            // Removing the entry makes later FILE_DATA blobs for this id fail their lookup in
            // mFileDataReceiver. Bytes already written stay in the file.
            if (req != null) {
                Log.i(TAG, "onStopTransferReq stopping PUSH", requestId);
                lock.pushRequests.remove(requestId);
                // Result 0 acknowledges the stopped PUSH.
                byte[] rsp = BFileStopTransferPacket.encodeRsp(requestId, 0);
                sendNotif(Packet.Type.BFileStopTransfer, rsp);
                
                return;
            }
            
            //
            // not found
            //
            
            Log.i(TAG, "onCharacteristicWriteRequest task not found", requestId, lock.fileEncoder);
            
            // This branch is also reached when a PULL is running under a different request id, and
            // when the id was already removed by an earlier stop.
            byte[] rsp = BFileStopTransferPacket.encodeRsp(requestId, 1);
            sendNotif(Packet.Type.BFileStopTransfer, rsp);
        }
    }
    
    /**
     * Shared monitor and state holder. Every read or write of its fields in this class happens
     * inside synchronized (lock).
     */
    @NonNull
    private final MustLock lock = new MustLock();
    
    /**
     * Holds at most one outgoing PULL encoder, plus any number of PUSH requests keyed by request
     * id. PUSH entries leave the map only on a matching stop request or a companion disconnect.
     */
    private static class MustLock {
        
        // BFile PULL
        @Nullable
        MyBFileEncoder fileEncoder;
        
        // BFile PUSH 
        @NonNull
        final SparseArray<BFileStartTransferCodec.Req> pushRequests = new SparseArray<>();
    }
    
    /**
     * Built with the START_FILE_TRANSFER REQ, REQ_LAST and RSP op codes. It is fed packets from
     * onCharacteristicWriteRequest and sends its replies as BFileStartTransferRsp notifications
     * through sendRsp.
     */
    @NonNull
    private final StdBlobReceiver mStartFileTransferReceiver = new 
            StdBlobReceiver(BFilePacket.OpCode.START_FILE_TRANSFER_REQ.getCode(), BFilePacket.OpCode.START_FILE_TRANSFER_REQ_LAST.getCode(),
                            BFilePacket.OpCode.START_FILE_TRANSFER_RSP.getCode()) {

                @NonNull
                static final String TAG = "BFileCharacteristic-StartFileTransferReceiver";
                
                @NonNull
                final Logger L = new Logger(TAG);

                @Override
                @NonNull
                protected Logger L() {
                    return L;
                }

                @Override
                protected void onComplete(int requestId, int sequence, @NonNull StdBlobResult result) {
                    // super.onComplete runs first. Only then is a PULL encoder started, so
                    // anything the base class does on completion comes before any data packet.
                    super.onComplete(requestId, sequence, result);
                    
                    Log.i(TAG, "onComplete", requestId, result);
                    
                    // Only a successful PULL has something to start. PUSH results and every PULL
                    // error leave the encoder slot untouched.
                    if (result instanceof MyPullStdBlobResult && ((MyPullStdBlobResult) result).result == BFileStartTransferCodec.BFileStartTransferResult.SUCCESS) {
                        synchronized (lock) {
                            // The id check stops a completion for one request from starting an
                            // encoder that belongs to another request.
                            if (lock.fileEncoder == null || lock.fileEncoder.getRequestId() != requestId) {
                                Log.e(TAG, "onComplete unexpected task", requestId, lock.fileEncoder);
                            } else {
                                lock.fileEncoder.start();
                            }
                        }
                    }
                }
                
                @Override
                protected void sendRsp(@NonNull byte[] payload) {
                    BFileCharacteristic.this.sendNotif(Packet.Type.BFileStartTransferRsp, payload);
                }

                @Override
                @NonNull
                protected StdBlobResult onBlob(int requestId, int lastSeq, @NonNull IBlob blob) {
                    
                    // A null decode means the blob could not be parsed, and it is reported at the
                    // blob level as DECODING_ERROR.
                    BFileStartTransferCodec.Req decoded = BFileStartTransferCodec.decodeReq(blob.getData());
                    
                    if (decoded == null) {
                        Log.e(TAG, "onBlob decodeStartFileTransferReq FAILED");
                        
                        return StdBlobResult.DECODING_ERROR;
                    }
                    
                    Log.i(TAG, "onBlob", decoded);
                    
                    BFileStartTransferCodec.BFileOperation fileOperation = decoded.getFileOperation();
                    switch (fileOperation) {
                    case PUSH:
                        return onStartTransferReqPush(requestId, decoded);
                    case PULL:
                        return onStartTransferReqPull(requestId, decoded);
                    case DELETE:
                        return onStartTransferReqDelete(requestId, decoded);
                    // NONE carries no operation, so it is treated like a malformed request.
                    case NONE:
                        return StdBlobResult.DECODING_ERROR;
                    }
                    
                    // Reached only if the enum gains a constant this switch does not handle.
                    Logger.assert_(fileOperation);
                    return StdBlobResult.DECODING_ERROR;
                }
    
    // Prepares to receive a file. It checks the path, decides how many bytes the server already
    // holds, and registers the request for mFileDataReceiver. Example: the file exists with 500
    // bytes and the offset is 200, so 500 is reported back and nothing is deleted. With offset 0
    // the file is deleted and 0 is reported. A missing file always reports 0, even for a non-zero
    // offset.
    @NonNull
    private StdBlobResult onStartTransferReqPush(int requestId, @NonNull BFileStartTransferCodec.Req req) {
        final boolean zip = req.zip();
        final String serverPath = req.getServerPath();
        final File serverFile = new File(serverPath);
        final long offset = req.getOffset();
        Log.i(TAG, "onStartTransferReqPush", requestId, serverPath, "offset=" + offset);
        
        // The path is checked before anything else, so a file outside the served folders is never
        // deleted.
        if (!isServedFile(serverFile)) {
            Log.e(TAG, "onStartTransferReqPush path outside the served folders", serverPath);
            return new MyPushStdBlobResult(BFileStartTransferCodec.BFileStartTransferResult.INVALID_FILE_REQ, 0, zip);
        }
        
        long bytesConfirmedByServer = 0;
        
        if (serverFile.isFile()) {
            if (offset == 0) {
                Log.i(TAG, "onStartTransferReqPush local server file exists, client wants to push from scratch, delete server file");
                // If the delete fails the request is not registered, so no data can be appended to
                // the old content.
                if (!serverFile.delete()) {
                    Log.e(TAG, "onStartTransferReqPush delete failed", serverFile);
                    return new MyPushStdBlobResult(BFileStartTransferCodec.BFileStartTransferResult.FILE_ACCESS_ERROR, 0, zip);
                }
            } else {
                // The existing length is reported rather than the requested offset, so the
                // companion resumes from what is actually on disk.
                bytesConfirmedByServer = serverFile.length();
                Log.i(TAG, "onStartTransferReqPush local server file exists, client wants to push a delta, serverFileSize=" + bytesConfirmedByServer);
            }
        } else {
            if (offset == 0) {
                Log.i(TAG, "onStartTransferReqPush local server file doesn't exist, client wants to push from scratch");
            } else {
                Log.w(TAG, "onStartTransferReqPush local server file doesn't exist, client wants to push a delta, force from scratch");
            }
        }
        
        // The request is stored before the result is returned, so it is already in place for
        // FILE_DATA packets under the same id.
        synchronized (lock) {
            lock.pushRequests.put(requestId, req);
        }
        
        // Success and we are RECEIVER of data
        return new MyPushStdBlobResult(BFileStartTransferCodec.BFileStartTransferResult.SUCCESS, bytesConfirmedByServer, zip);
    }
    
    // Validates a download and creates its encoder without starting it. Starting waits for
    // mStartFileTransferReceiver.onComplete. Example: for a 1000-byte file, offset 400 gives
    // bytesToSend 600 and SUCCESS, offset 1000 gives 0 and OFFSET_AT_END, and offset 1200 gives
    // -200 and INVALID_OFFSET.
    @NonNull
    private StdBlobResult onStartTransferReqPull(int requestId, @NonNull BFileStartTransferCodec.Req req) {
        final boolean zip = req.zip();
        final String serverPath = req.getServerPath();
        final File serverFile = new File(serverPath);
        final long reqStartOffset = req.getOffset();
        // File.length() returns 0 for a missing path. The value is only used after the isFile
        // check below has passed.
        final long serverFileLength = serverFile.length();
        final long bytesToSend = serverFileLength - reqStartOffset;
        
        if (!isServedFile(serverFile)) {
            Log.e(TAG, "onStartTransferReqPull path outside the served folders", serverPath);
            return new MyPullStdBlobResult(BFileStartTransferCodec.BFileStartTransferResult.INVALID_FILE_REQ, 0, zip);
        }
        
        if (!serverFile.isFile()) { 
            // Unable to open file - it is a directory, or does not exist, or perhaps permissions prevent access. 
            Log.e(TAG, "onStartTransferReqPull file not found", serverPath);
            return new MyPullStdBlobResult(BFileStartTransferCodec.BFileStartTransferResult.FILE_NOT_FOUND, 0, zip);
        }
        
        if (bytesToSend == 0) {
            // the requested offset is at the end of the file - nothing to send
            Log.e(TAG, "onStartTransferReqPull offset at end nothing to send", bytesToSend);
            return new MyPullStdBlobResult(BFileStartTransferCodec.BFileStartTransferResult.OFFSET_AT_END, 0, zip);
        }
        
        // At this point bytesToSend is never 0, so this catches only offsets past the end of the
        // file.
        if (bytesToSend <= 0) {
            //  the requested offset is invalid (beyond the end of the file).
            Log.e(TAG, "onStartTransferReqPull invalid offset bytesToSend=", bytesToSend, "reqStartOffset=" + reqStartOffset, "serverFileLength=" + serverFileLength);
            return new MyPullStdBlobResult(BFileStartTransferCodec.BFileStartTransferResult.INVALID_OFFSET, 0, zip);
        }
        
        synchronized (lock) {
            // Only one PULL can be in progress, because lock.fileEncoder is a single slot. A
            // second file gets BUSY until the first encoder clears itself in onComplete.
            if (lock.fileEncoder != null) {
                Log.e(TAG, "onStartTransferReqPull busy", lock.fileEncoder);
                // I am already sending data for another file
                return new MyPullStdBlobResult(BFileStartTransferCodec.BFileStartTransferResult.BUSY, 0, zip);
            }
            
            try {
                Log.i(TAG, "onStartTransferReqPull starting", requestId, serverFile, "log continued next line");
                Log.i(TAG, "reqStartOffset=" + reqStartOffset, "bytesToSend=" + bytesToSend, "zip=" + zip);
                // The encoder constructor can throw IOException. In that case the slot stays null
                // and the companion gets FILE_ACCESS_ERROR.
                lock.fileEncoder = new MyBFileEncoder(requestId, serverFile, reqStartOffset, bytesToSend, zip);
                
                // Success and I am SENDER of data
                return new MyPullStdBlobResult(BFileStartTransferCodec.BFileStartTransferResult.SUCCESS, bytesToSend, zip);
            } catch (IOException e) {
                Log.e(TAG, "onStartTransferReqPull IOException", e);
                e.printStackTrace();
                return new MyPullStdBlobResult(BFileStartTransferCodec.BFileStartTransferResult.FILE_ACCESS_ERROR, 0, zip);
            }
        }
    }
    
    @NonNull
    private StdBlobResult onStartTransferReqDelete(int requestId, @NonNull BFileStartTransferCodec.Req req) {
        Logger.assert_("TODO not yet implemented");
        return StdBlobResult.DECODING_ERROR;
    }

    };

    /**
     * Sends one file from startOffset for bytesToSend bytes, in packets no larger than the
     * characteristic's maximum packet size. It reports each packet through onPacket and the end of
     * the transfer through onComplete.
     */
    private class MyBFileEncoder extends BFileEncoder {
        
        @NonNull
        static final String TAG = "BFileCharacteristic-MyBFileEncoder";
        
        @NonNull
        final Logger L = new Logger(TAG);
        
        @NonNull
        final String mFilePath;
        
        @NonNull 
        final String mFileName;
        
        private MyBFileEncoder(int requestId, @NonNull File file, long startOffset, long bytesToSend, boolean zip) throws IOException {
            // The packet size is read once here, so later changes to the maximum do not affect a
            // running transfer.
            super(requestId, file, startOffset, bytesToSend, BFileCharacteristic.this.getMaxPacketSize(), zip);
            
            mFilePath = file.getAbsolutePath();
            mFileName = file.getName();
        }

        @Override
        @NonNull
        protected Logger L() {
            return L;
        }

        @Override
        protected void onComplete(int fileOperationResult) {
            Log.i(TAG, mFileName, "onComplete", BoltFile.BoltFileStopFileTransferResult.toString(fileOperationResult));
            
            if (fileOperationResult == 1) {
                // Drop the data packets of this transfer that are still queued
                int numCleared = BFileCharacteristic.this.getParent().clearCmdsWithPacketType(Packet.Type.BFileDataPacket);
                Log.i(TAG, mFileName, "onComplete clearCmdsWithPacketType BFileDataPacket", numCleared);
            }
            
            // A stop response carrying the encoder's result goes out for every completion,
            // including one caused by stop() after a stop request or a disconnect.
            byte[] rsp = BFileStopTransferPacket.encodeRsp(getRequestId(), fileOperationResult);
            BFileCharacteristic.this.sendNotif(Packet.Type.BFileStopTransfer, rsp);
            // Listeners get isComplete true only when the result equals
            // BoltFileStopFileTransferResult.COMPLETE. Any other result is reported as a partial
            // transfer of the same path.
            Listener.notifyTransferPartComplete(BFileCharacteristic.this.getContext(), mFilePath,
                    fileOperationResult == BoltFile.BoltFileStopFileTransferResult.COMPLETE);
            
            // The slot is cleared only if it still holds this encoder. That keeps a late
            // completion from wiping a newer PULL, and nulling the slot is what lets the next PULL
            // past the BUSY check.
            synchronized (lock) {
                if (lock.fileEncoder == null) {
                    Log.i(TAG, mFileName, "onComplete task already cleared");
                } else if (lock.fileEncoder.equals(this)) {
                    Log.i(TAG, mFileName, "onComplete clearing task");
                    lock.fileEncoder = null;
                } else {
                    Log.e(TAG, mFileName, "onComplete cannot clear task, not me");
                }
            }
        }

        @Override
        protected void onPacket(@NonNull byte[] payload, int partIndex, int seq) {
            Log.v(TAG, mFileName, "onPacket PI", partIndex, seq);
            Log.v(TAG, mFileName, "onPacket PII", payload.length, Arrays.toString(payload));
            // The sequence number is passed as a string alongside the payload, which lets each
            // queued data packet be told apart.
            BFileCharacteristic.this.sendNotif(Packet.Type.BFileDataPacket, null, payload, "" + seq);
        }

    }
    
    @NonNull
    private static final String TAG = BFileCharacteristic.class.getSimpleName();
    
    @NonNull
    private static final Logger L = new Logger(TAG);

    @Override
    @NonNull
    protected Logger L() {
        return L;
    }

    /**
     * Handles FILE_DATA and FILE_DATA_LAST. It is built with a null response op code, unlike the
     * other two receivers.
     */
    @NonNull
    private final StdBlobReceiver mFileDataReceiver = new 
            StdBlobReceiver(BFilePacket.OpCode.FILE_DATA.getCode(), BFilePacket.OpCode.FILE_DATA_LAST.getCode(), null) {
                
                @NonNull
                private static final String TAG = "BFileCharacteristic-FileDataReceiver";
                
                @NonNull
                final Logger L = new Logger(TAG);

                @Override
                protected @NonNull Logger L() {
                    return L;
                }

                @Override
                @NonNull
                protected StdBlobResult onBlob(int requestId, int lastSeq, @NonNull IBlob blob) {
                    // The lock is held only for the map lookup. Writing to the file happens
                    // outside it, so a slow disk does not block stop or start handling.
                    final BFileStartTransferCodec.Req req;
                    synchronized (lock) {
                        req = lock.pushRequests.get(requestId);
                    }
                    
                    if (req == null) {
                        Log.e(TAG, "onBlob req not found", requestId);
                        
                        return StdBlobResult.DECODING_ERROR;
                    }
                    
                    File file = new File(req.getServerPath());
                    File parent = file.getParentFile();
                    // Missing parent folders are created. A failed mkdirs is only logged, and the
                    // open below then fails and returns DECODING_ERROR.
                    if (parent != null) {
                        if (!parent.isDirectory() ) {
                            boolean ok = parent.mkdirs();
                            Log.ve(TAG, ok, "onBlob mkdirs", parent, ToString.ok(ok));
                        }
                    } else {
                        Log.e(TAG, "onBlob no parent", file);
                    }
                    
                    FileOutputStream fos = null;
                    try {
                        // The file is opened in append mode, so each blob is added after the bytes
                        // already on disk. After a fresh start the file was deleted earlier; when
                        // resuming, the data lands after the length reported to the companion.
                        fos = new FileOutputStream(file, true);
                        byte[] data = blob.getData();
                        // With zip on, each blob is decompressed on its own, so every blob has to
                        // be a complete gzip stream.
                        if (req.zip()) {
                            byte[] unzip = GZipHelper.decompress(data);
                            fos.write(unzip);
                        } else {
                            fos.write(data);
                        }
                        
                        return StdBlobResult.SUCCESS;
                    } catch (FileNotFoundException e) {
                        Log.e(TAG, "onBlob FileNotFoundException", e);
                        e.printStackTrace();
                    } catch (IOException e) {
                        Log.e(TAG, "onBlob IOException", e);
                        e.printStackTrace();
                    } finally {
                        if (null != fos) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                Log.e(TAG, "onBlob IOException (close)", e);
                                e.printStackTrace();
                            }
                        }
                    }
                    
                    // Reached only after an exception. The stream has already been closed in the
                    // finally block, and the failure is reported as DECODING_ERROR.
                    return StdBlobResult.DECODING_ERROR;
                }
                
            
    };
    
    /**
     * Decodes a BoltFileQuery and runs it asynchronously. The results are sent as a series of
     * BFileInfosPart notifications, while the direct reply goes out as BFileGetInfosRsp through
     * sendRsp.
     */
    @NonNull
    private final StdBlobReceiver mGetFileInfosReqReceiver = new 
            StdBlobReceiver(BFilePacket.OpCode.GET_FILE_INFOS_REQ.getCode(), 
                            BFilePacket.OpCode.GET_FILE_INFOS_REQ_LAST.getCode(),
                            BFilePacket.OpCode.GET_FILE_INFOS_RSP.getCode()) {

                @NonNull
                private static final String TAG = "BFileCharacteristic-GetFileInfosReqReceiver";
                
                @NonNull
                private final Logger L = new Logger(TAG);

                @Override
                @NonNull
                protected Logger L() {
                    return L;
                }

                @Override
                @NonNull
                protected StdBlobResult onBlob(final int requestId, int lastSeq, @NonNull IBlob blob) {
                    final BoltFileQuery query = BFileGetInfosCodec.decodeGetFileInfosReq(blob.getData());
                    
                    if (query ==  null) {
                        Log.e(TAG, "onBlob decodeGetFileInfosReq FAILED");
                        return StdBlobResult.DECODING_ERROR;
                    }
                                        
                    Log.i(TAG, ">> BoltFileQuery queryAsync in onBlob");
                    // The callback runs when the query finishes, which can be after onBlob has
                    // already returned below.
                    query.queryAsync(new BoltFileQuery.QueryCallback() {
                        @Override
                        public void onComplete(@NonNull List<BoltFile.BoltFileInfo> boltFileInfos) {
                            Log.i(TAG, "<< BoltFileQuery onComplete in onBlob");
                            // The file infos are split into packets sized to the characteristic's
                            // maximum packet size, so each packet fits one notification.
                            Array<byte[]> packets = BFileInfosCodec.encodeFileInfosParts(query, boltFileInfos, requestId, BFileCharacteristic.this.getMaxPacketSize());
                            Log.i(TAG, "onBlob sending", boltFileInfos.size(), "boltFileInfos over", "log continued next line");
                            Log.i(TAG, packets.size(), "packets");
                            long sent = 0;
                            long idx = 0;
                            for (byte[] packet : packets) {
                                // Each part is tagged with its zero-based index. The sent counter
                                // is used only for the log line.
                                BFileCharacteristic.this.sendNotif(Packet.Type.BFileInfosPart, null, packet, "" + idx);
                                sent += packet.length;
                                idx++;
                            }
                            Log.i(TAG, "onBlob", sent, "bytes sent");
                        }
                    });
                    
                    // Success is returned as soon as the query has started, without waiting for
                    // the results.
                    return new StdBlobResult(StdBlobResultCode.SUCCESS);
                }
                
                @Override
                protected void sendRsp(@NonNull byte[] rsp) {
                    BFileCharacteristic.this.sendNotif(Packet.Type.BFileGetInfosRsp, rsp);
                }
                
            };
    
    public BFileCharacteristic(@NonNull BCharacteristic.Parent parent) {
        super(parent, BTLECharacteristic.Type.BOLT_FILE);
    }

    /**
     * The first byte is the op code, and the rest of the decoder is passed on to the matching
     * handler. Unknown op codes, and op codes that only this side sends, trigger an
     * UNKNOWN_OP_CODE notification. Every branch returns null.
     */
    @Override
    @Nullable
    protected byte[] onCharacteristicWriteRequest(@NonNull byte[] request) {
        
        // An empty write is dropped without any notification, since there is no op code to echo.
        if (request.length == 0) {
            Log.e(TAG, "<< onCharacteristicWriteRequest empty request - no data");
            return null;
        }
        
        Decoder decoder = new Decoder(request);
        int rawOpCode = decoder.uint8();
        BFilePacket.OpCode opCode = BFilePacket.OpCode.fromCode(rawOpCode);
        
        if (opCode == null) {
            Log.e(TAG, "<< onCharacteristicWriteRequest unrecognized opCode", rawOpCode);
            // The two-byte indication is the UNKNOWN_OP_CODE code followed by the raw byte
            // received, so the companion can see which value was rejected.
            byte[] indication = {(byte) BFilePacket.OpCode.UNKNOWN_OP_CODE.getCode(), (byte) rawOpCode};
            sendNotif(Packet.Type.BUnknownOpCodePacket, indication);
            return null;
        }
        
        switch (opCode) {
        case GET_FILE_INFOS_REQ:
        case GET_FILE_INFOS_REQ_LAST:
            Log.i(TAG, "<< onCharacteristicWriteRequest", opCode);
            // The receiver is given the raw code so it can tell REQ from REQ_LAST. The decoder is
            // already positioned past the op code byte.
            mGetFileInfosReqReceiver.addPacket(rawOpCode, decoder);
            return null;

        case START_FILE_TRANSFER_REQ:
        case START_FILE_TRANSFER_REQ_LAST:
            Log.i(TAG, "<< onCharacteristicWriteRequest", opCode);
            mStartFileTransferReceiver.addPacket(rawOpCode, decoder);
            return null;

        case STOP_FILE_TRANSFER:
            Log.i(TAG, "<< onCharacteristicWriteRequest", opCode);
            // A stop request is a single packet and is decoded directly, without a blob receiver.
            // A failed decode is only logged and gets no reply.
            final BFileStopTransferPacket.Req decoded = BFileStopTransferPacket.decodeReq(decoder);
            if (decoded == null) {
                Log.e(TAG, "onCharacteristicWriteRequest BFileStopTransferPacket.decodeReq() FAILED");
                return null;
            }
            
            onStopTransferReq(decoded);
            
            return null;
            
        case FILE_DATA:
        case FILE_DATA_LAST:
            Log.v(TAG, "<< onCharacteristicWriteRequest", opCode);
            mFileDataReceiver.addPacket(rawOpCode, decoder);
            return null;

        // These are op codes this side sends to the companion, so receiving one is answered like
        // an unknown op code.
        case GET_FILE_INFOS_RSP:
        case START_FILE_TRANSFER_RSP:
        case FILE_INFOS:
        case FILE_INFOS_LAST:
        case UNKNOWN_OP_CODE:
            Log.e(TAG, "<< onCharacteristicWriteRequest unexpected op code", opCode);
            byte[] indication = {(byte) BFilePacket.OpCode.UNKNOWN_OP_CODE.getCode(), (byte) rawOpCode};
            sendNotif(Packet.Type.BUnknownOpCodePacket, indication);
            return null;
        }
        
        // Reached only for enum constants the switch does not list. It raises an assert and then
        // answers like an unknown op code.
        Hockey.assert_(opCode.name());
        Log.e(TAG, "onCharacteristicWriteRequest unexpected op code", opCode);
        byte[] indication = { (byte) BFilePacket.OpCode.UNKNOWN_OP_CODE.getCode(), (byte) rawOpCode };
        sendNotif(Packet.Type.BUnknownOpCodePacket, indication);
        return null;
    }

    /**
     * Stops a running PULL and forgets every PUSH. The encoder slot is not cleared here; in this
     * class only the encoder's own onComplete sets it to null.
     */
    @Override
    void onCompanionDisconnected() {
        super.onCompanionDisconnected();
        synchronized (lock) {
            if (lock.fileEncoder != null) {
                Log.w(TAG, "onCompanionDisconnected stopping encoding");
                lock.fileEncoder.stop();
            }
            
            // Partly pushed files stay on disk. After a reconnect, a start request with a non-zero
            // offset is answered with their current length.
            lock.pushRequests.clear();
        }
    }

    /**
     * True if the file lies inside a folder the companion may transfer: the device's storage (as the app's
     * public folders are resolved, and /sdcard) or the app's private files folder. Canonical paths are compared,
     * so "..", or a link, does not lead out of them.
     */
    private boolean isServedFile(@NonNull File file) {
        final File[] folders = { FileHelper.getExternalStorageFolder("", false), BFileManager.get().getPublicFolder(),
                getContext().getFilesDir() };
        try {
            final String path = file.getCanonicalPath();
            for (File folder : folders) {
                // The separator is appended so a sibling with the same prefix does not match.
                // Example: with the folder /sdcard, the path /sdcard/a.txt passes but
                // /sdcardx/a.txt fails. The folder itself also fails. Null folders are skipped,
                // and an IOException makes the whole check false.
                if (folder != null && path.startsWith(folder.getCanonicalPath() + File.separator)) {
                    return true;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "isServedFile IOException", e);
        }
        return false;
    }

    /**
     * Receives this class's local broadcasts. Subclasses override onTransferComplete to react when
     * a PULL ends.
     */
    public static class Listener extends LocalIntentListener {
        
        private static final String PREFIX = "BFileCharacteristic.";
        
        private static final String TRANSFER_COMPLETE = PREFIX + "TRANSFER_COMPLETE";
        
        @Override
        protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
            switch (action) {
            case TRANSFER_COMPLETE:
                // A broadcast without filePath is ignored. A missing isComplete extra counts as
                // false.
                final String filePath = intent.getStringExtra("filePath");
                final boolean isComplete = intent.getBooleanExtra("isComplete", false);
                if (filePath != null) onTransferComplete(filePath, isComplete);
                break;
            }
        }
        
        /**
         * By default nothing happens. The path is the absolute path of the file that was being
         * sent.
         */
        protected void onTransferComplete(@NonNull String filePath, boolean isComplete) {
            // ignore
        }
        
        //
        // LocalIntentListener
        //
        
        @Override
        protected final void populateFilter(@NonNull IntentFilter intentFilter) {
            intentFilter.addAction(TRANSFER_COMPLETE);
        }
        
        /**
         * Called from MyBFileEncoder.onComplete. It sends a local broadcast that is delivered to
         * any Listener whose filter includes TRANSFER_COMPLETE.
         */
        private static void notifyTransferPartComplete(@NonNull Context context, @NonNull String filePath, boolean isComplete) {
            Intent intent = new Intent(TRANSFER_COMPLETE);
            intent.putExtra("filePath", filePath);
            intent.putExtra("isComplete", isComplete);
            sendLocalBroadcast(context, intent);
        }
        
    }
    
    /**
     * The blob-level code is always SUCCESS. The real PULL outcome, the byte count and the gzip
     * flag are carried in the encoded extras. The result field is what
     * mStartFileTransferReceiver.onComplete checks before starting the encoder.
     */
    private static class MyPullStdBlobResult extends StdBlobResult {
        
        @NonNull
        final BFileStartTransferCodec.BFileStartTransferResult result;
        
        public MyPullStdBlobResult(@NonNull BFileStartTransferCodec.BFileStartTransferResult result, long bytesConfirmedByServer, boolean useGZip) {
            super(StdBlobResultCode.SUCCESS, 
                  BFileStartTransferCodec.encodeRspExtras(result, BFileStartTransferCodec.BFileOperation.PULL, bytesConfirmedByServer, useGZip));
            this.result = result;
        }
        
    }
    
    /**
     * Same layout as MyPullStdBlobResult, but the extras are encoded with the PUSH operation and
     * carry the number of bytes already on disk.
     */
    private static class MyPushStdBlobResult extends StdBlobResult {
        
        @NonNull
        final BFileStartTransferCodec.BFileStartTransferResult result;

        public MyPushStdBlobResult(@NonNull BFileStartTransferCodec.BFileStartTransferResult result, long bytesConfirmedByServer, boolean useGZip) {
            super(StdBlobResultCode.SUCCESS, 
                  BFileStartTransferCodec.encodeRspExtras(result, BFileStartTransferCodec.BFileOperation.PUSH, bytesConfirmedByServer, useGZip));
            this.result = result;
        }
        
    }
}
