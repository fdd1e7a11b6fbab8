/*
 * Runs file operations against a device over one control-point characteristic: remote file-info
 * queries, single-file pull, push and delete, and folder transfers that expand into per-file
 * transfers. Each request gets an 8-bit id, and every piece of shared state sits in one MustLock
 * object that is guarded by synchronizing on it. Queued file transfers wait in one list, and at
 * most one push, one pull and one delete are current at a time. Incoming packets go through
 * processPacket to two blob receivers or to the start and stop response handlers. Those handlers
 * append pulled data, start a push encoder, or end the transfer through endTransfer. endTransfer
 * notifies listeners, counts folder progress and calls checkStartNextTransfer to refill the freed
 * slot.
 */
package com.ralrevio.connector.conn.characteristics.bolt;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.util.SparseArray;

import com.ralrevio.common.codecs.GZipHelper;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.bolt.BoltFile;
import com.ralrevio.connector.capabilities.bolt.BoltFileQuery;
import com.ralrevio.connector.capabilities.bolt.BoltFileTransfer;
import com.ralrevio.connector.capabilities.bolt.BoltFolderTransfer;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.IBlob;
import com.ralrevio.connector.packets.bolt.blob.StdBlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResult;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResultCode;
import com.ralrevio.connector.packets.bolt.blob.StdBlobRsp;
import com.ralrevio.connector.packets.bolt.file.BFileDataCodec;
import com.ralrevio.connector.packets.bolt.file.BFileEncoder;
import com.ralrevio.connector.packets.bolt.file.BFileGetInfosCodec;
import com.ralrevio.connector.packets.bolt.file.BFileInfosCodec;
import com.ralrevio.connector.packets.bolt.file.BFilePacket;
import com.ralrevio.connector.packets.bolt.file.BFileStartTransferCodec;
import com.ralrevio.connector.packets.bolt.file.BFileStopTransferPacket;
import com.ralrevio.connector.util.Features;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Exposes the BoltFile capability on top of ControlPointHelper. Every result reaches the outside
 * only through the Listener set filled by addListener, and nothing is returned synchronously
 * except whether a request could be written. A folder pull or two-way sync registers no file
 * transfers until the remote file infos arrive in onFileInfos. After that, those transfers share
 * the same queue and slots as transfers registered one by one.
 */
public class BFileHelper extends ControlPointHelper implements BoltFile {

    @NonNull
    private static final String TAG = "BFileHelper";

    /**
     * Links a pending file-infos request to the client that sent it, so the reply or its failure
     * can be reported with the original query. Instances live in MustLock.queries under the
     * request id only until removeQuery takes them out.
     */
    private static class BoltFileQueryHelper {

        @NonNull
        final String clientId;

        @NonNull
        final BoltFileQuery query;

        BoltFileQueryHelper(@NonNull String clientId, @NonNull BoltFileQuery query) {
            this.clientId = clientId;
            this.query = query;
        }

        @Override
        public String toString() {
            return "BoltFileQueryHelper [" + clientId + " " + query.getBaseFolderPath() + "]";
        }
    }

    /**
     * Tracks one folder transfer across all of its per-file transfers. totalFileTransfers grows by
     * one each time registerFileTransfer files a transfer under this helper. completeFileTransfers
     * grows each time endTransfer ends one of them. Folder progress is complete * 100 / total, and
     * the folder is reported complete when the two counts become equal.
     */
    private static class FolderTransferHelper {

        @NonNull
        final String clientId;

        final int requestId;

        @NonNull
        final BoltFolderTransfer folderTransfer;

        int totalFileTransfers = 0;

        int completeFileTransfers = 0;

        /**
         * Filled only for TWO_WAY_MD5, by the local query callback, before the remote infos are
         * requested with the same request id. onFileInfos then compares it with the remote list.
         */
        @Nullable
        List<BoltFileInfo> localFileInfos;

        FolderTransferHelper(@NonNull String clientId, int requestId,
                @NonNull BoltFolderTransfer folderTransfer) {
            this.clientId = clientId;
            this.requestId = requestId;
            this.folderTransfer = folderTransfer;
        }

        @Override
        public String toString() {
            return "FolderTransferHelper [" + requestId + " " + folderTransfer + "]";
        }
    }

    /**
     * Holds the state of one file transfer from registration to its end. The requestId is the key
     * that response packets, data blobs and getCurrentTransfer use to find it.
     */
    private static class FileTransferHelper {

        @NonNull
        final String clientId;

        final int requestId;

        @NonNull
        final BoltFileTransfer fileTransfer;

        /**
         * Copied from the start-transfer response. When it is set, each received data blob is
         * gzip-decompressed before it is written, and the push encoder is built with the same
         * flag.
         */
        boolean zip;

        /**
         * Stays zero until the start response is handled. For a pull it becomes the size the
         * device reports. For a push it becomes the local length, or for a delta push the local
         * length minus the remote size. The data receiver rejects blobs while it is still zero.
         */
        long bytesTotal = 0;

        /**
         * Counts decompressed bytes appended to the local file during a pull. Progress is 100 *
         * transferred / total, so 300 of 1200 bytes reports 25.
         */
        long bytesTransferred = 0;

        /**
         * Null for a transfer registered on its own. Otherwise it names the folder transfer whose
         * counters endTransfer updates when this transfer ends.
         */
        @Nullable
        final FolderTransferHelper folderTransferHelper;

        FileTransferHelper(@NonNull String clientId, int requestId,
                @NonNull BoltFileTransfer fileTransfer,
                @Nullable FolderTransferHelper folderTransferHelper) {
            this.clientId = clientId;
            this.requestId = requestId;
            this.fileTransfer = fileTransfer;
            this.folderTransferHelper = folderTransferHelper;
        }

        @Override
        public String toString() {
            return "FileTransferHelper [" + requestId + " request=" + fileTransfer + "]";
        }

        /**
         * Lets listener callbacks pass the owning folder transfer, or null for a standalone file.
         */
        @Nullable
        BoltFolderTransfer getFolderTransfer() {
            return folderTransferHelper != null ? folderTransferHelper.folderTransfer : null;
        }
    }

    /**
     * Streams one local file to the device through BFileEncoder. Each packet the encoder produces
     * is written as a BFileDataPacket command carrying the encoder's commandId. When the encoder
     * finishes, it asks the device to stop the transfer and frees the current-encoder slot.
     */
    private class MyPushEncoder extends BFileEncoder {

        @NonNull
        final Logger logger = new Logger("BFileHelper-MyPushEncoder");

        @NonNull
        final FileTransferHelper fileTransferHelper;

        /**
         * The superclass reads bytesTotal and zip from the helper here, so
         * onStartTransferRspSuccess must set both before constructing the encoder.
         */
        MyPushEncoder(int requestId, @NonNull File file, long offset, int maxPacketSize,
                @NonNull FileTransferHelper fileTransferHelper) throws IOException {
            super(requestId, file, offset, fileTransferHelper.bytesTotal, maxPacketSize,
                  fileTransferHelper.zip);
            this.fileTransferHelper = fileTransferHelper;
        }

        /**
         * When itemOffset is 0, the encoder thread blocks and polls every 250 ms until no
         * BFileDataPacket command is left in the device queue. Only then does it report progress.
         * This keeps the queued data from running more than one group of parts ahead of what has
         * been sent. Every packet, first in its group or not, is then written with its commandId.
         */
        @Override
        protected void onPacket(@NonNull byte[] packet, int itemOffset, int commandId) {

            Log.v(TAG, "onPacket", itemOffset, commandId);

            if (itemOffset == 0) {

                // Wait until the previously queued data packets have been sent
                while (isPacketTypeQueued(Packet.Type.BFileDataPacket)) {
                    try {
                        Log.v(TAG, "onPacket sleeping");
                        Thread.sleep(250);
                    } catch (InterruptedException e) {

                    }
                }

                Log.v(TAG, "onPacket sending");
                // The percentage comes from the encoder's own getProgressPercent, not from
                // bytesTransferred, which only pulls update.
                notifyFileTransferProgress(fileTransferHelper, getProgressPercent());
            }

            executeWriteCommand(packet, Packet.Type.BFileDataPacket, commandId);
        }

        /**
         * Sends the stop request for this request id first. It then clears currentPushFileEncoder
         * only if the slot still points at this encoder, so a newer encoder that already replaced
         * it keeps running. The push transfer slot itself is cleared when endTransfer runs for
         * this id, for example from onStopTransferRsp.
         */
        @Override
        protected void onComplete(int stopResult) {
            Log.i(TAG, "onComplete", BoltFileStopFileTransferResult.toString(stopResult));

            sendStopFileTransfer(getRequestId());

            synchronized (mustLock) {
                if (mustLock.currentPushFileEncoder == null) {
                    Log.i(TAG, "onComplete task already cleared");
                } else if (mustLock.currentPushFileEncoder.equals(this)) {
                    Log.i(TAG, "onComplete clearing task");
                    mustLock.currentPushFileEncoder = null;
                } else {
                    Log.e(TAG, "onComplete cannot clear task, not me");
                }
            }
        }

        @Override
        @NonNull
        protected Logger L() {
            return logger;
        }
    }

    /**
     * Groups all mutable transfer state so that each access synchronizes on this one object. The
     * three current slots let a push, a pull and a delete be active together. fileTransfers holds
     * the transfers not yet started, in registration order.
     */
    private static class MustLock {

        @NonNull
        final Array<FileTransferHelper> fileTransfers = new Array<>();

        @Nullable
        FileTransferHelper currentPushFileTransfer;

        /**
         * Set only in onStartTransferRspSuccess for push types. It is cleared by the encoder's
         * onComplete, or by getCurrentTransfer when the push ends with clear set. While it is
         * non-null, a further push start response is refused.
         */
        @Nullable
        BFileEncoder currentPushFileEncoder;

        @Nullable
        FileTransferHelper currentPullFileTransfer;

        @Nullable
        FileTransferHelper currentDeleteFileTransfer;

        /**
         * Keyed by request id. Holds the queries sent through the public sendGetFileInfos until
         * their reply or failure arrives.
         */
        @NonNull
        final SparseArray<BoltFileQueryHelper> queries = new SparseArray<>();

        /**
         * Keyed by the folder's request id. An entry exists only between a successful
         * get-file-infos send and the matching reply or failure, which removeFolderTransfer
         * consumes.
         */
        @NonNull
        final SparseArray<FolderTransferHelper> folderTransfers = new SparseArray<>();

        /**
         * A raw counter that keeps growing. nextRequestId returns only its low 8 bits, so the ids
         * handed out wrap from 255 back to 0.
         */
        int requestId = 0;
    }

    @NonNull
    private final MustLock mustLock = new MustLock();

    /**
     * Binds this helper to the BOLT_FILE characteristic, so the base class routes that
     * characteristic's packets to processPacket.
     */
    public BFileHelper(@NonNull ControlPointHelper.Observer cpObserver) {
        super(cpObserver, BTLECharacteristic.Type.BOLT_FILE);
    }

    /**
     * The set is copy-on-write, so adding the same listener twice keeps one entry, and adding
     * while a notification is running does not disturb it.
     */
    @Override
    public void addListener(@NonNull Listener listener) {
        mListeners.add(listener);
    }

    /**
     * Ends every current and queued transfer, sends a stop request for each, and reports each to
     * listeners with stop result 1.
     */
    @Override
    public void cancelAllFileTransfers() {
        endAllFileTransfers("cancelAllFileTransfers", true, 1);
    }

    /**
     * Dispatches by packet type. Data and file-info parts go to their blob receivers, which
     * reassemble them and call onBlob and onComplete. The start and stop responses and the
     * get-infos acknowledgement are handled at once. Any other type is ignored.
     */
    @Override
    public void processPacket(@NonNull Packet packet) {

        final Packet.Type type = packet.getType();
        switch (type) {

            case BFileDataPacket:
                mFileDataReceiver.addPacket((BFileDataCodec.BFileDataPacket) packet);
                break;

            case BFileInfosPart:
                mFileInfosReceiver.addPacket((BFileInfosCodec.BFileInfosPart) packet);
                break;

            case BFileGetInfosRsp:
                onGetFileInfosRsp((BFileGetInfosCodec.BFileGetInfosRsp) packet);
                break;

            case BFileStartTransferRsp:
                onStartTransferRsp((BFileStartTransferCodec.Rsp) packet);
                break;

            case BFileStopTransfer:
                onStopTransferRsp((BFileStopTransferPacket.Rsp) packet);
                break;

            default:
                break;
        }
    }

    /**
     * A standalone transfer has no folder and starts the queue immediately.
     */
    @Override
    public void registerFileTransfer(@NonNull String clientId,
            @NonNull BoltFileTransfer fileTransfer) {
        registerFileTransfer(clientId, fileTransfer, null, true);
    }

    /**
     * Queues one file transfer under a new request id, counted in its folder transfer if it has
     * one. A folder queues all its files first and starts the queue once, so startNow is false
     * for each of them.
     */
    private void registerFileTransfer(@NonNull String clientId, @NonNull BoltFileTransfer fileTransfer,
            @Nullable FolderTransferHelper folderTransferHelper, boolean startNow) {
        // The id is taken before this method locks, because nextRequestId locks on its own. The
        // queue add and the folder count are then updated together under one lock.
        final FileTransferHelper transferHelper = new FileTransferHelper(clientId, nextRequestId(),
                fileTransfer, folderTransferHelper);
        Log.i(TAG, "registerFileTransfer", transferHelper, folderTransferHelper);
        synchronized (mustLock) {
            mustLock.fileTransfers.add(transferHelper);
            if (folderTransferHelper != null) {
                folderTransferHelper.totalFileTransfers++;
            }
        }
        // Folder expansion passes false here and calls checkStartNextTransfer once after all files
        // are queued, so the slots are filled in file order.
        if (startNow) {
            checkStartNextTransfer("registerFileTransfer");
        }
    }

    /**
     * Returns whether the folder request was accepted. Pull types send the remote query at once
     * and return its send result. Push and two-way types start an asynchronous local query and
     * return true before any file is registered. DELETE returns false.
     */
    @Override
    public boolean registerFolderTransfer(@NonNull final String clientId,
            @NonNull final BoltFolderTransfer folderTransfer) {
        Log.i(TAG, "registerFolderTransfer", folderTransfer);

        // This id keys the folder in folderTransfers, so the file-infos reply carrying it finds
        // the folder again.
        final int requestId = nextRequestId();
        final FolderTransferHelper folderTransferHelper = new FolderTransferHelper(clientId,
                requestId, folderTransfer);

        final BoltFileTransfer.BoltFileTransferType transferType = folderTransfer.getTransferType();
        switch (transferType) {
            case PULL:
            case PULL_DELTA:
                // The helper is stored only when every request part was written, so a failed send
                // leaves nothing to clean up and the caller gets false.
                final boolean sent = sendGetFileInfos(requestId, folderTransfer.getSrcQuery());
                if (sent) {
                    synchronized (mustLock) {
                        Log.i(TAG, "registerFolderTransfer creating", folderTransferHelper);
                        mustLock.folderTransfers.put(requestId, folderTransferHelper);
                    }
                } else {
                    Log.e(TAG, "registerFolderTransfer sendGetFileInfos FAILED");
                }
                return sent;

            case PUSH:
            case PUSH_DELTA:
                // For a push the source query runs locally. Each local result is mapped to a
                // remote path under the destination folder.
                final BoltFileQuery localQuery = folderTransfer.getSrcQuery();

                Log.i(TAG, ">> BoltFileQuery queryAsync in registerFolderTransfer");
                localQuery.queryAsync(new BoltFileQuery.QueryCallback() {
                    @Override
                    public void onComplete(@NonNull List<BoltFileInfo> fileInfos) {

                        Log.i(TAG, "<< BoltFileQuery onComplete in registerFolderTransfer",
                              fileInfos.size());

                        // Appends a slash and collapses doubled slashes, so "/remote" and
                        // "/remote/" both become "/remote/". This keeps the prefix replacement
                        // below consistent.
                        final String dstFolderPath = (folderTransfer.getDstFolder().getPath() + "/")
                                .replaceAll("//", "/");

                        final String baseFolderPath = (localQuery.getBaseFolderPath() + "/")
                                .replaceAll("//", "/");

                        for (BoltFileInfo fileInfo : fileInfos) {
                            final String localPath = fileInfo.getPath().replaceAll("//", "/");
                            final File localFile = new File(localPath);

                            // Swaps the local base prefix for the remote one. With base
                            // "/sdcard/logs/" and destination "/remote/", the local path
                            // "/sdcard/logs/a/b.txt" becomes "/remote/a/b.txt". String.replace
                            // treats both as literal text.
                            final String dstPath = localPath.replace(baseFolderPath, dstFolderPath);
                            final File dstFile = new File(dstPath);

                            final BoltFileTransfer fileTransfer =
                                    transferType == BoltFileTransfer.BoltFileTransferType.PUSH_DELTA
                                            ? BoltFileTransfer.pushDelta(localFile, dstFile)
                                            : BoltFileTransfer.push(localFile, dstFile);

                            registerFileTransfer(clientId, fileTransfer, folderTransferHelper,
                                                 false);
                        }

                        // With no files, no file transfer will ever end and drive the folder
                        // counters, so completion is reported here directly.
                        if (fileInfos.isEmpty()) {
                            notifyFolderTransferComplete(clientId, folderTransfer);
                        }

                        checkStartNextTransfer("registerFolderTransfer");

                    }
                });
                break;

            case TWO_WAY_MD5:
                // Runs in two phases. The local query's results are kept first, and then the same
                // query is copied onto the destination folder path and sent to the device.
                // onFileInfos pairs the two lists once the remote list arrives.
                final BoltFileQuery srcQuery = folderTransfer.getSrcQuery();

                Log.i(TAG, ">> BoltFileQuery queryAsync in registerFolderTransfer");
                srcQuery.queryAsync(new BoltFileQuery.QueryCallback() {
                    @Override
                    public void onComplete(@NonNull List<BoltFileInfo> localFileInfos) {

                        Log.i(TAG, "<< BoltFileQuery onComplete in registerFolderTransfer",
                              localFileInfos.size());

                        folderTransferHelper.localFileInfos = localFileInfos;

                        final BoltFileQuery dstQuery =
                                srcQuery.copy(folderTransfer.getDstFolder().getPath());

                        // The same request id is reused for the remote request. A failed send
                        // reports the folder complete at once, because true was already returned
                        // to the caller.
                        final boolean sent = sendGetFileInfos(requestId, dstQuery);
                        if (sent) {
                            synchronized (mustLock) {
                                mustLock.folderTransfers.put(requestId, folderTransferHelper);
                            }
                        } else {
                            Log.e(TAG, "registerFolderTransfer sendGetFileInfos FAILED");
                            notifyFolderTransferComplete(clientId, folderTransfer);
                        }

                    }
                });
                break;

            // No listener is notified for an unsupported folder delete. The false return is the
            // only signal.
            case DELETE:
                Log.e(TAG, "registerFolderTransfer", transferType, "not supported");
                return false;

            default:
                break;
        }

        return true;
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * Allocates a fresh id for a plain query. The helper is stored only if the send succeeded, and
     * the remove on failure does nothing when no entry exists.
     */
    @Override
    public boolean sendGetFileInfos(@NonNull String clientId, @NonNull BoltFileQuery query) {
        final int requestId = nextRequestId();
        final boolean sent = sendGetFileInfos(requestId, query);
        synchronized (mustLock) {
            if (sent) {
                mustLock.queries.put(requestId, new BoltFileQueryHelper(clientId, query));
            } else {
                mustLock.queries.remove(requestId);
            }
        }
        return sent;
    }

    /**
     * Uses the request id itself as the command id, unlike the multi-part requests, which use 1000
     * * id + part index.
     */
    public boolean sendStopFileTransfer(int requestId) {
        Log.i(TAG, "sendStopFileTransfer", requestId);
        final byte[] stopTransferReq = BFileStopTransferPacket.encodeReq(requestId);
        final int commandId = requestId;
        final Packet.Type packetType = Packet.Type.BFileStopTransfer;
        return executeWriteCommand(stopTransferReq, packetType, commandId).success();
    }

    // ControlPoint

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    /**
     * The capability is announced only when the feature check passes. Otherwise the connection is
     * kept but BoltFile is not registered.
     */
    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();

        // 16: DEVICE_ELEMNT feature
        if (Features.isEnabled(16)) {
            registerCapability(Capability.CapabilityType.BoltFile);
        } else {
            Log.e(TAG, "onDeviceConnected Feature DEVICE_ELEMNT not enabled");
        }
    }

    /**
     * Ends all transfers with stop result 2 and sends no stop requests to the device.
     */
    @Override
    protected void onDeviceNotConnected() {
        Log.w(TAG, "onDeviceNotConnected");
        endAllFileTransfers("onDeviceNotConnected", false, 2);
    }

    // FileInfos

    @NonNull
    protected final StdBlobReceiver mFileInfosReceiver =
            new StdBlobReceiver(BFilePacket.OpCode.FILE_INFOS.getCode(),
                    BFilePacket.OpCode.FILE_INFOS_LAST.getCode(), null) {

                @NonNull
                final Logger logger = new Logger("BFileHelper-FileInfosReceiver");

                @Override
                @NonNull
                protected Logger L() {
                    return logger;
                }

                // Called once a FILE_INFOS sequence ending in FILE_INFOS_LAST has been reassembled
                // for one request id. A decode failure returns DECODING_ERROR, and onComplete then
                // cleans up the owner of that id.
                @Override
                @NonNull
                protected StdBlobResult onBlob(int requestId, int lastSeq, @NonNull IBlob blob) {
                    final Collection<BoltFileInfo> fileInfos =
                            BFileInfosCodec.decodeFileInfos(blob);
                    if (fileInfos == null) {
                        Log.e(TAG, "onBlob (FileInfos)", "decodeFileInfos FAILED");
                        return StdBlobResult.DECODING_ERROR;
                    }

                    Log.i(TAG, "onBlob (FileInfos)", fileInfos.size(), "fileInfos returned");

                    return onFileInfos(requestId, fileInfos);
                }

                // On success nothing more is done here, because onBlob already delivered the
                // infos. On failure the id is looked up as a query first and then as a folder. A
                // query gets null infos, which tells listeners it failed. A folder is reported
                // complete with no files moved.
                @Override
                protected void onComplete(int requestId, int sequence,
                        @NonNull StdBlobResult stdBlobResult) {
                    super.onComplete(requestId, sequence, stdBlobResult);

                    if (stdBlobResult.success()) {
                        Log.i(TAG, "onComplete (FileInfos)", requestId, stdBlobResult);
                    } else {
                        Log.e(TAG, "onComplete (FileInfos)", requestId, stdBlobResult);
                        final BoltFileQueryHelper queryHelper = removeQuery("onComplete (FileInfos)",
                                requestId);
                        if (queryHelper != null) {
                            Log.e(TAG, "onComplete (FileInfos)", "failed request was a query");
                            notifyFileInfos(queryHelper, null);
                        } else {
                            final FolderTransferHelper folderTransferHelper =
                                    removeFolderTransfer("onComplete (FileInfos)", requestId);
                            if (folderTransferHelper != null) {
                                Log.i(TAG, "onComplete (FileInfos)", "failed request was a folderTransfer");
                                notifyFolderTransferComplete(folderTransferHelper.clientId,
                                        folderTransferHelper.folderTransfer);
                            } else {
                                Log.e(TAG, "onComplete (FileInfos)",
                                        "failed request was a neither a query/folderTransfer",
                                        requestId);
                            }
                        }
                    }
                }
            };

    /**
     * Removes the owner of the id, so any second reply for it finds nothing. A query gets the
     * collection as decoded. A folder is expanded into file transfers according to its type, and
     * the queue is then started once. Every path returns SUCCESS, since decoding already worked.
     */
    @NonNull
    private StdBlobResult onFileInfos(int requestId, @NonNull Collection<BoltFileInfo> remoteFileInfos) {
        final BoltFileQueryHelper queryHelper = removeQuery("onFileInfos", requestId);
        if (queryHelper != null) {
            Log.i(TAG, "onFileInfos", "successful request was a query");
            notifyFileInfos(queryHelper, remoteFileInfos);
            return StdBlobResult.SUCCESS;
        } else {
            final FolderTransferHelper folderTransferHelper = removeFolderTransfer("onFileInfos",
                    requestId);
            if (folderTransferHelper != null) {
                Log.i(TAG, "onFileInfos", "successful request was a folderTransfer");

                final String clientId = folderTransferHelper.clientId;

                final BoltFolderTransfer folderTransfer = folderTransferHelper.folderTransfer;
                if (remoteFileInfos.isEmpty()) {
                    Log.w(TAG, "onFileInfos", "no fileInfos matched for folderTransfer");
                    notifyFolderTransferComplete(clientId, folderTransfer);
                } else {
                    final File dstFolder = folderTransfer.getDstFolder();

                    final BoltFileTransfer.BoltFileTransferType transferType = folderTransfer.getTransferType();
                    switch (transferType) {
                        // Each remote file becomes a pull into dstFolder. A file whose local path
                        // does not resolve under dstFolder is skipped and not counted. If none
                        // were registered, the folder completes here, because endTransfer would
                        // never fire for it.
                        case PULL:
                            int registered = 0;

                            for (BoltFileInfo remoteInfo : remoteFileInfos) {
                                final BoltFileTransfer fileTransfer =
                                        BoltFileTransfer.pull(new File(remoteInfo.getPath()),
                                                dstFolder);
                                final File pullFile = fileTransfer.getLocalFile();
                                if (pullFile != null && !isInsideFolder(pullFile, dstFolder)) {
                                    Log.e(TAG, "onFileInfos", "local file outside dstFolder",
                                            remoteInfo);
                                    continue;
                                }
                                registerFileTransfer(clientId, fileTransfer, folderTransferHelper,
                                                     false);
                                registered++;
                            }

                            if (registered == 0) {
                                notifyFolderTransferComplete(clientId, folderTransfer);
                            }
                            break;

                        // Pulls a remote file only when it is larger than the local copy, and a
                        // missing local file counts as 0. Remote 5000 against local 3000 is
                        // pulled. Remote 3000 against local 3000 is reported complete with stop
                        // result 4 and never enters the folder counts.
                        case PULL_DELTA:
                            int created = 0;

                            for (BoltFileInfo remoteInfo : remoteFileInfos) {
                                final BoltFileTransfer fileTransfer =
                                        BoltFileTransfer.pullDelta(new File(remoteInfo.getPath()),
                                                dstFolder);

                                final File localFile = fileTransfer.getLocalFile();
                                if (localFile == null) {
                                    Logger.assert_("unexpected null local file");
                                    continue;
                                }

                                if (!isInsideFolder(localFile, dstFolder)) {
                                    Log.e(TAG, "onFileInfos", "local file outside dstFolder",
                                            remoteInfo);
                                    continue;
                                }

                                final long localSize = localFile.isFile() ? localFile.length() : 0L;
                                final long remoteSize = remoteInfo.getSize();

                                if (remoteSize > localSize) {
                                    registerFileTransfer(clientId, fileTransfer, folderTransferHelper,
                                                         false);
                                    created++;
                                } else {
                                    Log.v(TAG, "onFileInfos skipping", remoteInfo, "remoteSize="
                                            + remoteSize, "localSize=" + localSize);
                                    notifyFileTransferComplete(clientId, folderTransfer,
                                            fileTransfer, 4);
                                }

                            }

                            // Skipped files were reported one by one but added nothing to
                            // totalFileTransfers, so the folder must be completed here when no
                            // file was queued.
                            if (created == 0) {
                                Log.v(TAG, "onFileInfos", "all", remoteFileInfos.size(),
                                        "remoteFileInfos were skipped");
                                notifyFolderTransferComplete(clientId, folderTransfer);
                            }
                            break;

                        // Builds one map keyed by path relative to each side's folder. Remote
                        // files go in first as pulls into the local base folder. Local files then
                        // replace them as pushes, so a path present on both sides is resolved in
                        // the inner block.
                        case TWO_WAY_MD5:
                            // localFileInfos set in registerFolderTransfer

                            final List<BoltFileInfo> localFileInfos = folderTransferHelper.localFileInfos;
                            if (localFileInfos == null) {
                                Logger.assert_("localFileInfos null");
                                return StdBlobResult.SUCCESS;
                            }

                            final String baseFolderPath = folderTransfer.getSrcQuery()
                                    .getBaseFolderPath();
                            final String dstFolderPath = folderTransfer.getDstFolder().getPath();

                            final File dstFolderAsFile = new File(dstFolderPath);
                            final File baseFolderAsFile = new File(baseFolderPath);

                            final Map<String, Pair<BoltFileTransfer, BoltFileInfo>>
                                    fileTransfers = new HashMap<>();

                            for (BoltFileInfo remoteInfo : remoteFileInfos) {
                                final String remoteRelativePath = getRelativePath(remoteInfo,
                                        dstFolderPath);
                                final BoltFileTransfer fileTransfer =
                                        BoltFileTransfer.pull(remoteInfo.getFile(),
                                                baseFolderAsFile);
                                // A pull whose local target does not resolve under the base folder
                                // is left out of the map entirely.
                                final File pulledFile = fileTransfer.getLocalFile();
                                if (pulledFile != null
                                        && !isInsideFolder(pulledFile, baseFolderAsFile)) {
                                    Log.e(TAG, "onFileInfos", "local file outside baseFolder",
                                            remoteInfo);
                                    continue;
                                }
                                fileTransfers.put(remoteRelativePath, new Pair<>(fileTransfer,
                                        remoteInfo));
                            }

                            for (BoltFileInfo localInfo : localFileInfos) {

                                final String localRelativePath = getRelativePath(localInfo,
                                        baseFolderPath);
                                final File localFile = localInfo.getFile();
                                final BoltFileTransfer fileTransfer =
                                        BoltFileTransfer.push(localFile, new File(dstFolderAsFile,
                                                localFile.getName()));

                                final Pair<BoltFileTransfer, BoltFileInfo>
                                        fileTransferPair = new Pair<>(fileTransfer, localInfo);

                                final Pair<BoltFileTransfer, BoltFileInfo>
                                        prevTransferPair =
                                        fileTransfers.put(localRelativePath, fileTransferPair);

                                // When both sides have the path, a missing MD5 on either side or
                                // equal MD5s remove the path, so nothing moves. When the MD5s
                                // differ, the newer update time wins. Remote 2000 ms against local
                                // 1000 ms restores the remote pair as a pull. A tie keeps the
                                // local push.
                                if (prevTransferPair != null) {

                                    final BoltFileInfo remoteInfo = prevTransferPair.second;
                                    final String localMD5 = localInfo.getMd5();
                                    final String remoteMD5 = remoteInfo.getMd5();

                                    if (remoteMD5 == null || localMD5 == null) {
                                        Log.e(TAG, "onFileInfos", localRelativePath,
                                                "missing md5 local=" + localMD5,
                                                "server=" + remoteMD5);
                                        fileTransfers.remove(localRelativePath);
                                    } else if (remoteMD5.equals(localMD5)) {
                                        Log.i(TAG, "onFileInfos", localRelativePath, "md5 match",
                                                remoteMD5);
                                        fileTransfers.remove(localRelativePath);
                                    } else {
                                        // local != remote

                                        final long localUpdateTimeAsMs = localInfo.getUpdateTime()
                                                .asMs();
                                        final long remoteUpdateTimeAsMs = remoteInfo
                                                .getUpdateTime().asMs();

                                        if (remoteUpdateTimeAsMs > localUpdateTimeAsMs) {
                                            Log.e(TAG, "onFileInfos", localRelativePath,
                                                    "md5 mismatch local=" + localMD5 + " server="
                                                            + remoteMD5, "remote is newer");
                                            // remote is newer: pull it instead of pushing local
                                            fileTransfers.put(localRelativePath, prevTransferPair);
                                        } else {
                                            Log.e(TAG, "onFileInfos", localRelativePath,
                                                    "md5 mismatch local=" + localMD5 + " server="
                                                            + remoteMD5, "local is newer");
                                        }
                                    }
                                }
                            }

                            // Whatever is left in the map, pulls and pushes mixed, is queued under
                            // the folder with startNow false.
                            for (Pair<BoltFileTransfer, BoltFileInfo> fileTransferPair : fileTransfers.values()) {
                                registerFileTransfer(clientId, fileTransferPair.first, folderTransferHelper,
                                                     false);
                            }

                            if (fileTransfers.isEmpty()) {
                                notifyFolderTransferComplete(clientId, folderTransfer);
                            }

                            break;

                        // Push folders never request remote infos, so a reply for one is only
                        // logged. The folder entry is still consumed.
                        case PUSH:
                        case PUSH_DELTA:
                            Log.e(TAG, "onFileInfos", "unexpected transferType", transferType);
                            break;

                        case DELETE:
                            Log.e(TAG, "NOT SUPPORTED");
                            break;

                    }
                }

                // One queue start after expansion, for every folder type, because registration
                // above never starts it.
                checkStartNextTransfer("onFileInfos");

            } else {
                Log.e(TAG, "onFileInfos", "successful was nether a query/folderTransfer", requestId);
            }

            return StdBlobResult.SUCCESS;
        }
    }

    /**
     * Compares canonical paths, so ".." segments are resolved before the check. The separator
     * appended to the folder stops "/data/out" from matching "/data/outside/x". A file equal to
     * the folder itself is not inside it. Any IOException gives false, and callers then skip the
     * file.
     */
    private static boolean isInsideFolder(@NonNull File file, @NonNull File folder) {
        try {
            final String folderPath = folder.getCanonicalPath();
            final String filePath = file.getCanonicalPath();
            final String prefix = folderPath.endsWith(File.separator) ? folderPath
                    : folderPath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            Log.e(TAG, "isInsideFolder", "IOException", e);
            return false;
        }
    }

    /**
     * Gives both sides a leading slash, gives the prefix a trailing slash, and collapses doubled
     * slashes. For path "dev/logs/a.txt" and base "dev", this yields "/dev/logs/a.txt" and prefix
     * "/dev/", so the result is "logs/a.txt". A path outside the prefix gives null. The prefix is
     * used as an anchored regular expression.
     */
    @Nullable
    private static String getRelativePath(@NonNull BoltFileInfo fileInfo,
            @NonNull String baseFolder) {
        final String folderPath = ("/" + fileInfo.getPath()).replaceAll("//", "/");
        final String folderPrefix = ("/" + baseFolder + "/").replaceAll("//", "/");
        return folderPath.startsWith(folderPrefix) ? folderPath.replaceAll("^" + folderPrefix,
                "") : null;
    }

    /**
     * Acknowledges the get-infos request itself; the infos arrive separately as FILE_INFOS parts.
     * Only a failed acknowledgement acts, ending the query or folder the same way a failed blob
     * does. A success is only logged.
     */
    private void onGetFileInfosRsp(@NonNull BFileGetInfosCodec.BFileGetInfosRsp rsp) {

        if (rsp.getStdBlobResultCode().failed()) {
            Log.e(TAG, "onGetFileInfosRsp", rsp);

            final int requestId = rsp.getRequestId();

            final BoltFileQueryHelper queryHelper = removeQuery("onGetFileInfosRsp", requestId);
            if (queryHelper != null) {
                Log.e(TAG, "onGetFileInfosRsp", "query failed", requestId, queryHelper);
                notifyFileInfos(queryHelper, null);

            } else {
                final FolderTransferHelper folderTransferHelper = removeFolderTransfer(
                        "onGetFileInfosRsp", requestId);
                if (folderTransferHelper != null) {
                    Log.e(TAG, "onGetFileInfosRsp", "folderTransfer failed", folderTransferHelper);
                    notifyFolderTransferComplete(folderTransferHelper.clientId,
                            folderTransferHelper.folderTransfer);

                } else {
                    Log.e(TAG, "onGetFileInfosRsp", "query/folderTransfer not found", requestId);
                }

            }
        } else {
            Log.i(TAG, "onGetFileInfosRsp", rsp);
        }
    }

    // FileData

    @NonNull
    private final StdBlobReceiver mFileDataReceiver =
            new StdBlobReceiver(BFilePacket.OpCode.FILE_DATA.getCode(),
                    BFilePacket.OpCode.FILE_DATA_LAST.getCode(), null) {

                @NonNull
                final Logger logger = new Logger("BFileHelper-FileDataReceiver");

                @Override
                @NonNull
                protected Logger L() {
                    return logger;
                }

                // Finds the current transfer without clearing it. The blob is rejected when no
                // transfer is current for the id or when bytesTotal is still zero, meaning the
                // start response has not been handled. A PULL has already deleted the old local
                // file, so appending starts from empty. A PULL_DELTA keeps the local content and
                // appends after it.
                @Override
                @NonNull
                protected StdBlobResult onBlob(int requestId, int lastSeq, @NonNull IBlob blob) {
                    final FileTransferHelper transferInfo = getCurrentTransfer(requestId, false);
                    if (transferInfo == null) {
                        Log.e(TAG, "onBlob (FileData)", "transferInfo not found", requestId);
                        return StdBlobResult.DECODING_ERROR;

                    } else if (transferInfo.bytesTotal == 0) {
                        Log.e(TAG, "onBlob (FileData)", "transferInfo not initialized", requestId);
                        return StdBlobResult.DECODING_ERROR;

                    } else {
                        final File localFile = transferInfo.fileTransfer.getLocalFile();
                        if (localFile == null) {
                            Logger.assert_("unexpected null local file");
                            return StdBlobResult.DECODING_ERROR;
                        }

                        FileOutputStream fileOutputStream = null;
                        try {
                            // Parent folders are created only when the file does not exist yet. A
                            // failed mkdirs is logged, and the stream open below then decides
                            // whether the blob fails.
                            if (!localFile.isFile()) {
                                final File parentFile = localFile.getParentFile();
                                if (parentFile != null && !parentFile.isDirectory()) {
                                    final boolean mkdirs = parentFile.mkdirs();
                                    Log.ie(TAG, mkdirs, "onBlob (FileData)", "mkdirs", ToString.ok(mkdirs),
                                           parentFile);
                                }
                            }

                            // Opened in append mode and closed after each blob, so consecutive
                            // blobs build up the file in arrival order.
                            fileOutputStream = new FileOutputStream(localFile, true);

                            byte[] data = blob.getData();
                            // The flag applies per blob, so each blob must be a complete gzip
                            // stream on its own when zip is set.
                            if (transferInfo.zip) {
                                data = GZipHelper.decompress(data);
                            }

                            fileOutputStream.write(data);
                            transferInfo.bytesTransferred += data.length;

                            return StdBlobResult.SUCCESS;

                        } catch (FileNotFoundException e) {
                            Log.e(TAG, "onBlob (FileData)", "FileNotFoundException", e);
                            e.printStackTrace();

                            return StdBlobResult.DECODING_ERROR;
                        } catch (IOException e) {
                            Log.e(TAG, "onBlob (FileData)", "IOException", e);
                            e.printStackTrace();

                            return StdBlobResult.DECODING_ERROR;
                        } finally {
                            if (fileOutputStream != null) {
                                try {
                                    fileOutputStream.close();
                                } catch (IOException e) {
                                    Log.e(TAG, "onBlob (FileData)", "IOException (close)", e);
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

                // A successful blob only reports progress, and the transfer stays current. A
                // failed blob, or one with no current transfer, ends the transfer and sends a stop
                // for the id with stop result 0.
                @Override
                protected void onComplete(int requestId, int sequence,
                        @NonNull StdBlobResult stdBlobResult) {
                    super.onComplete(requestId, sequence, stdBlobResult);
                    Log.ve(TAG, stdBlobResult.success(), "onComplete", requestId,
                            stdBlobResult.getStdBlobResultCode());

                    final FileTransferHelper transferInfo = getCurrentTransfer(requestId, false);
                    if (transferInfo == null) {
                        Log.e(TAG, "onComplete (FileData)", "transferInfo not found", requestId);
                        endTransfer("onComplete (FileData)", requestId, true, 0);

                    } else {
                        if (stdBlobResult.success()) {
                            // Multiplies before dividing, in long arithmetic, so partial progress
                            // is not truncated to 0. For example, 100 * 300 / 1200 gives 25.
                            final int percent = (int) (100 * transferInfo.bytesTransferred / transferInfo.bytesTotal);
                            notifyFileTransferProgress(transferInfo, percent);

                        } else {
                            endTransfer("onComplete (FileData)", requestId, true, 0);
                        }
                    }
                }
            };

    // Mutators

    private void endAllFileTransfers(@NonNull String msg, boolean sendStopFileTransfer,
            int stopResult) {

        // First drops every queued BFileDataPacket command from the device queue. Then, under the
        // lock, it collects the three current transfers and the whole queue and empties all four.
        // Folder counters are not touched and no folder completion is reported here. Entries still
        // waiting in folderTransfers also remain.
        msg += " endAllFileTransfers";
        Log.d(TAG, msg, stopResult);

        final int numRemoved = getCpObserver().getBtleDevice().clearCmdsWithPacketType(
                Packet.Type.BFileDataPacket);
        Log.d(TAG, msg, numRemoved, "packets removed");

        final Array<FileTransferHelper> cancel = new Array<>();

        synchronized (mustLock) {
            if (mustLock.currentPushFileTransfer != null) {
                Log.v(TAG, msg, "cancel push");
                cancel.add(mustLock.currentPushFileTransfer);
            }

            if (mustLock.currentPullFileTransfer != null) {
                Log.v(TAG, msg, "cancel pull");
                cancel.add(mustLock.currentPullFileTransfer);
            }

            if (mustLock.currentDeleteFileTransfer != null) {
                Log.v(TAG, msg, "cancel delete");
                cancel.add(mustLock.currentDeleteFileTransfer);
            }

            Log.v(TAG, msg, "cancel", mustLock.fileTransfers.size(), "queued");
            cancel.addAll(mustLock.fileTransfers);

            mustLock.currentPushFileTransfer = null;
            mustLock.currentPullFileTransfer = null;
            mustLock.currentDeleteFileTransfer = null;
            mustLock.fileTransfers.clear();
        }

        // Stop requests and listener callbacks run after the lock is released, so listeners do not
        // run while it is held.
        for (FileTransferHelper fileTransfer : cancel) {
            if (sendStopFileTransfer) {
                sendStopFileTransfer(fileTransfer.requestId);
            }
            notifyFileTransferComplete(fileTransfer, stopResult);
        }
    }

    /**
     * Optionally sends a stop first. It then clears the slot holding the id, which also stops a
     * running push encoder. It notifies the file completion and advances the folder counts: the
     * third of four files reports 75 percent, and the fourth also reports folder completion. Every
     * call ends by refilling free slots, even when no transfer matched.
     */
    private void endTransfer(@NonNull String msg, int requestId, boolean sendStopFileTransfer,
            int stopResult) {

        msg += " endTransfer";

        Log.i(TAG, msg, requestId, stopResult, "sendStop=" + sendStopFileTransfer);

        if (sendStopFileTransfer) {
            sendStopFileTransfer(requestId);
        }

        final FileTransferHelper transferInfo = getCurrentTransfer(requestId, true);
        if (transferInfo != null) {
            notifyFileTransferComplete(transferInfo, stopResult);

            final FolderTransferHelper folderTransferHelper = transferInfo.folderTransferHelper;
            if (folderTransferHelper != null) {
                folderTransferHelper.completeFileTransfers++;
                if (folderTransferHelper.totalFileTransfers > 0) {
                    final int percent = 100 * folderTransferHelper.completeFileTransfers
                            / folderTransferHelper.totalFileTransfers;
                    notifyFolderTransferProgress(folderTransferHelper.clientId,
                            folderTransferHelper.folderTransfer, percent);

                    if (folderTransferHelper.completeFileTransfers
                            == folderTransferHelper.totalFileTransfers) {
                        notifyFolderTransferComplete(folderTransferHelper.clientId,
                                folderTransferHelper.folderTransfer);
                    }

                } else {
                    Log.e(TAG, msg, "invalid totalFileTransfers 0");
                }
            }

        } else {
            Log.e(TAG, msg, "transferInfo not found");
        }

        checkStartNextTransfer(msg);
    }

    /**
     * Makes three passes over the queue, for push types, pull types and DELETE. Each pass runs
     * only if its slot is empty. It takes the first queued match, puts it in the slot before
     * sending, and removes it from the queue once every start part was written. Java monitors are
     * reentrant, so endAllFileTransfers can lock again here. The loop breaks right after and never
     * uses the iterator again.
     */
    private void checkStartNextTransfer(@NonNull String msg) {

        msg += " checkStartNextTransfer";

        synchronized (mustLock) {
            if (mustLock.currentPushFileTransfer == null) {
                boolean cannotStart = false;

                for (Iterator<FileTransferHelper> it = mustLock.fileTransfers.iterator(); it.hasNext(); ) {
                    final FileTransferHelper transferHelper = it.next();

                    final BoltFileTransfer.BoltFileTransferType transferType = transferHelper.fileTransfer.getType();

                    if (transferType == BoltFileTransfer.BoltFileTransferType.PUSH
                            || transferType == BoltFileTransfer.BoltFileTransferType.PUSH_DELTA) {
                        mustLock.currentPushFileTransfer = transferHelper;

                        final boolean executeCommand = sendStartTransfer(msg,
                                mustLock.currentPushFileTransfer);
                        Log.ve(TAG, executeCommand, msg, "sendStartTransfer",
                                mustLock.currentPushFileTransfer, ToString.ok(executeCommand));
                        if (executeCommand) {
                            it.remove();
                        } else {
                            // Some error occurred, cancel all file transfers
                            endAllFileTransfers(msg, false, 2);
                            cannotStart = true;
                        }
                        break;
                    }
                }

                // After a failed send everything has been cancelled, so the pull and delete passes
                // are skipped.
                if (cannotStart) {
                    return;
                }
            }

            if (mustLock.currentPullFileTransfer == null) {
                boolean cannotStart = false;

                for (Iterator<FileTransferHelper> it = mustLock.fileTransfers.iterator(); it.hasNext(); ) {
                    final FileTransferHelper transferHelper = it.next();

                    final BoltFileTransfer.BoltFileTransferType transferType = transferHelper.fileTransfer.getType();

                    if (transferType == BoltFileTransfer.BoltFileTransferType.PULL
                            || transferType == BoltFileTransfer.BoltFileTransferType.PULL_DELTA) {
                        mustLock.currentPullFileTransfer = transferHelper;

                        final boolean executeCommand = sendStartTransfer(msg,
                                mustLock.currentPullFileTransfer);
                        Log.ve(TAG, executeCommand, msg, "sendStartTransfer",
                                mustLock.currentPullFileTransfer, ToString.ok(executeCommand));
                        if (executeCommand) {
                            it.remove();
                        } else {
                            // Some error occurred, cancel all file transfers
                            endAllFileTransfers(msg, false, 2);
                            cannotStart = true;
                        }
                        break;
                    }
                }

                if (cannotStart) {
                    return;
                }
            }

            // This is the last pass, so a failed send needs no early return.
            if (mustLock.currentDeleteFileTransfer == null) {
                for (Iterator<FileTransferHelper> it = mustLock.fileTransfers.iterator(); it.hasNext(); ) {
                    final FileTransferHelper transferHelper = it.next();

                    final BoltFileTransfer.BoltFileTransferType transferType = transferHelper.fileTransfer.getType();

                    if (transferType == BoltFileTransfer.BoltFileTransferType.DELETE) {
                        mustLock.currentDeleteFileTransfer = transferHelper;

                        final boolean executeCommand = sendStartTransfer(msg,
                                mustLock.currentDeleteFileTransfer);
                        Log.ve(TAG, executeCommand, msg, "sendStartTransfer",
                                mustLock.currentDeleteFileTransfer, ToString.ok(executeCommand));
                        if (executeCommand) {
                            it.remove();
                        } else {
                            // Some error occurred, cancel all file transfers
                            endAllFileTransfers(msg, false, 2);
                        }
                        break;
                    }
                }
            }

        }
    }

    /**
     * SUCCESS goes on to the operation result. OUT_OF_SEQUENCE and DECODING_ERROR end the transfer
     * with a stop and result 0. Any other code is ignored, and the transfer stays in its slot.
     */
    private void onStartTransferRsp(@NonNull BFileStartTransferCodec.Rsp rsp) {
        Log.i(TAG, "onStartTransferRsp", rsp);

        final StdBlobRsp stdBlobRsp = rsp.getStdBlobRsp();

        final int requestId = stdBlobRsp.getRequestId();
        final StdBlobResultCode stdBlobResultCode = stdBlobRsp.getStdBlobResultCode();

        switch (stdBlobResultCode) {

            case SUCCESS:
                onStartTransferRspValid(rsp);
                break;

            case OUT_OF_SEQUENCE:
            case DECODING_ERROR:
                endTransfer("onStartTransferRsp", requestId, true, 0);
                break;

        }
    }

    /**
     * A missing result ends the transfer with a stop. OFFSET_AT_END ends it without a stop, using
     * result 3. BUSY leaves the transfer in its slot with nothing scheduled to retry it. Every
     * other result ends it without a stop, using result 0.
     */
    private void onStartTransferRspValid(@NonNull BFileStartTransferCodec.Rsp rsp) {

        final StdBlobRsp stdBlobRsp = rsp.getStdBlobRsp();

        final int requestId = stdBlobRsp.getRequestId();

        final BFileStartTransferCodec.BFileStartTransferResult result = rsp.getResult();
        if (result == null) {
            Log.e(TAG, "onStartTransferRspValid", "result not found", rsp);
            endTransfer("onStartTransferRspValid", requestId, true, 0);
            return;
        }

        Log.i(TAG, "onStartTransferRspValid", requestId, result);

        switch (result) {
            case SUCCESS:
                onStartTransferRspSuccess(rsp);
                break;

            case OFFSET_AT_END:
                endTransfer("onStartTransferRspValid", requestId, false, 3);
                break;

            case BUSY:
                // do nothing
                break;

            default:
                endTransfer("onStartTransferRspValid", requestId, false, 0);
                break;

        }
    }

    /**
     * Called only for a successful start. It stores the zip flag and sets bytesTotal from the
     * reported size, which unblocks the data receiver for pulls or starts the encoder for pushes.
     * A delete finishes here from the result alone.
     */
    private void onStartTransferRspSuccess(@NonNull BFileStartTransferCodec.Rsp rsp) {

        final int requestId = rsp.getStdBlobRsp().getRequestId();

        final FileTransferHelper transferInfo = getCurrentTransfer(requestId, false);

        if (transferInfo == null) {
            Log.e(TAG, "onStartTransferRspSuccess", "transferInfo not found", requestId);
            endTransfer("onStartTransferRspSuccess", requestId, true, 0);
            return;
        }

        final BoltFileTransfer fileTransfer = transferInfo.fileTransfer;
        final File localFile = fileTransfer.getLocalFile();

        final BoltFileTransfer.BoltFileTransferType transferType = fileTransfer.getType();

        transferInfo.zip = rsp.zip();

        switch (transferType) {

            case PULL:
                if (localFile == null) {
                    Logger.assert_("unexpected null local file");
                    break;
                }

                // Removes an existing local file so the appending receiver starts from empty. If
                // the delete fails, the transfer is ended with a stop rather than mixing old and
                // new bytes.
                transferInfo.bytesTotal = rsp.getSize();
                if (localFile.isFile()) {
                    final boolean deleted = localFile.delete();
                    if (deleted) {
                        Log.i(TAG, "onStartTransferRspSuccess", "delete OK", localFile);
                    } else {
                        Log.e(TAG, "onStartTransferRspSuccess", "delete FAILED", localFile);
                        endTransfer("onStartTransferRspSuccess", requestId, true, 0);
                    }
                }
                break;

            case PULL_DELTA:
                if (localFile == null) {
                    Logger.assert_("unexpected null local file");
                    break;
                }

                // The local file is kept, and data is appended after its current length, which was
                // sent as the offset.
                transferInfo.bytesTotal = rsp.getSize();
                break;

            case PUSH:
            case PUSH_DELTA:
                if (localFile == null) {
                    Logger.assert_("unexpected null local file");
                    break;
                }

                synchronized (mustLock) {
                    // A non-null encoder means another push is still streaming, and this response
                    // is then only logged.
                    if (mustLock.currentPushFileEncoder == null) {
                        final long remoteFileSize = rsp.getSize();
                        final long localFileSize = localFile.length();

                        final int mtu = getMaxPacketSize();

                        try {
                            final long offset;

                            // For a delta push the remote size is the resume point. With remote
                            // 4000 and local 10000, the offset is 4000 and bytesTotal is 6000.
                            // Zero bytes ends the transfer with result 3, and a negative total
                            // ends it with result 0.
                            if (transferType == BoltFileTransfer.BoltFileTransferType.PUSH_DELTA) {
                                offset = remoteFileSize;
                                transferInfo.bytesTotal = localFileSize - remoteFileSize;
                            } else {
                                offset = 0;
                                transferInfo.bytesTotal = localFileSize;
                            }

                            if (transferInfo.bytesTotal > 0) {
                                Log.i(TAG, "onStartTransferRspSuccess start pushing",
                                      transferInfo.bytesTotal);
                                // Built after bytesTotal is set, because the constructor reads it,
                                // and started while the lock is held.
                                mustLock.currentPushFileEncoder = new MyPushEncoder(requestId,
                                        localFile, offset, mtu, transferInfo);
                                mustLock.currentPushFileEncoder.start();

                            } else if (transferInfo.bytesTotal == 0) {
                                Log.i(TAG, "onStartTransferRspSuccess bytesTotal 0 nothing to do");
                                endTransfer("onStartTransferRspSuccess", requestId, false, 3);
                            } else {
                                Log.e(TAG, "onStartTransferRspSuccess invalid bytesTotal",
                                      transferInfo.bytesTotal);
                                endTransfer("onStartTransferRspSuccess", requestId, false, 0);
                            }

                        } catch (IOException e) {
                            Log.e(TAG, "onStartTransferRspSuccess IOException", e);
                            e.printStackTrace();
                            endTransfer("onStartTransferRspSuccess", requestId, false, 0);
                        }
                    } else {
                        Log.e(TAG, "onStartTransferRspSuccess already busy pushing something");
                    }
                }
                break;

            // A two-way sync is only a folder type. Its expansion queues plain pushes and pulls,
            // so no start response should carry it.
            case TWO_WAY_MD5:
                Logger.assert_("Unexpected");
                break;

            // A delete has no data phase, so its start result decides the outcome. Success ends
            // with result 3 and failure with result 0, neither sending a stop.
            case DELETE:
                final BFileStartTransferCodec.BFileStartTransferResult result = rsp.getResult();
                if (result == null) {
                    Log.e(TAG, "onStartTransferRspSuccess", "no result");
                    endTransfer("onStartTransferRspSuccess", requestId, false, 0);
                    break;
                }

                final boolean success = result.success();
                Log.ie(TAG, success, "onStartTransferRspSuccess", result);

                if (success) {
                    endTransfer("onStartTransferRspSuccess", requestId, false, 3);
                } else {
                    endTransfer("onStartTransferRspSuccess", requestId, false, 0);
                }
                break;

        }
    }

    /**
     * Maps the device's stop result 0, 1 and 2 to stop results 3, 1 and 0, and ends the transfer
     * without sending another stop. Other values are ignored, and the transfer stays current.
     */
    private void onStopTransferRsp(@NonNull BFileStopTransferPacket.Rsp rsp) {
        Log.i(TAG, "onStopTransferRsp", rsp);

        final int requestId = rsp.getRequestId();
        final int result = rsp.getResult();

        switch (result) {
            case 0:
                endTransfer("onStopTransferRsp", requestId, false, 3);
                break;

            case 1:
                endTransfer("onStopTransferRsp", requestId, false, 1);
                break;

            case 2:
                endTransfer("onStopTransferRsp", requestId, false, 0);
                break;

        }
    }

    // BoltFileListener

    @NonNull
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<Listener>();

    /**
     * A null collection is how listeners learn that a query failed.
     */
    private void notifyFileInfos(@NonNull BoltFileQueryHelper queryHelper,
            @Nullable Collection<BoltFileInfo> fileInfos) {
        Log.v(TAG, "notifyFileInfos", queryHelper, fileInfos != null ? fileInfos.size() : "FAIL");
        for (Listener listener : mListeners) {
            listener.onFileInfos(queryHelper.clientId, queryHelper.query, fileInfos);
        }
    }

    /**
     * The folder argument is null for standalone transfers, so listeners can tell the two apart.
     */
    private void notifyFileTransferProgress(@NonNull FileTransferHelper fileTransferHelper,
            int percentage) {
        Log.v(TAG, "notifyFileTransferProgress", percentage);

        final BoltFolderTransfer folderTransfer = fileTransferHelper.getFolderTransfer();
        final String clientId = fileTransferHelper.clientId;
        final BoltFileTransfer fileTransfer = fileTransferHelper.fileTransfer;

        for (Listener listener : mListeners) {
            listener.onFileTransferProgress(clientId, fileTransfer, folderTransfer, percentage);
        }
    }

    private void notifyFileTransferComplete(@NonNull FileTransferHelper fileTransferHelper,
            int stopResult) {
        final BoltFolderTransfer folderTransfer = fileTransferHelper.getFolderTransfer();

        final BoltFileTransfer fileTransfer = fileTransferHelper.fileTransfer;

        notifyFileTransferComplete(fileTransferHelper.clientId, folderTransfer, fileTransfer,
                stopResult);
    }

    /**
     * This overload takes no helper, so it can report files that were never registered, like
     * skipped delta pulls.
     */
    private void notifyFileTransferComplete(@NonNull String clientId,
            @Nullable BoltFolderTransfer folderTransfer, @NonNull BoltFileTransfer fileTransfer,
            int stopResult) {
        Log.v(TAG, "notifyFileTransferComplete", fileTransfer, stopResult);

        for (Listener listener : mListeners) {
            listener.onFileTransferComplete(clientId, fileTransfer, folderTransfer, stopResult);
        }
    }

    private void notifyFolderTransferProgress(@NonNull String clientId,
            @NonNull BoltFolderTransfer folderTransfer, int percentage) {
        Log.v(TAG, "notifyFolderTransferProgress", percentage);
        for (Listener listener : mListeners) {
            listener.onFolderTransferProgress(clientId, folderTransfer, percentage);
        }
    }

    private void notifyFolderTransferComplete(@NonNull String clientId,
            @NonNull BoltFolderTransfer folderTransfer) {
        Log.v(TAG, "notifyFolderTransferComplete", folderTransfer);
        for (Listener listener : mListeners) {
            listener.onFolderTransferComplete(clientId, folderTransfer);
        }
    }

    // Helpers

    @Nullable
    private BoltFileQueryHelper removeQuery(@NonNull String msg, int requestId) {
        // The get and the remove happen under one lock, so when a reply and a failure for the same
        // id both arrive, only the first gets the helper.
        msg += " removeQuery";

        synchronized (mustLock) {
            final BoltFileQueryHelper queryHelper = mustLock.queries.get(requestId);
            if (queryHelper != null) {
                Log.i(TAG, msg, "removing", requestId);
                mustLock.queries.remove(requestId);
            }
            return queryHelper;
        }
    }

    /**
     * Like removeQuery, this consumes the entry atomically, so a folder is completed or expanded
     * at most once per id.
     */
    @Nullable
    private FolderTransferHelper removeFolderTransfer(@NonNull String msg, int requestId) {
        msg += " removeFolderTransfer";

        synchronized (mustLock) {
            final FolderTransferHelper folderTransferHelper = mustLock.folderTransfers.get(
                    requestId);
            if (folderTransferHelper != null) {
                Log.i(TAG, msg, "removing", requestId);
                mustLock.folderTransfers.remove(requestId);
            }
            return folderTransferHelper;
        }
    }

    @Nullable
    private FileTransferHelper getCurrentTransfer(int requestId, boolean clear) {
        synchronized (mustLock) {
            if (mustLock.currentPushFileTransfer != null && mustLock.currentPushFileTransfer.requestId == requestId) {
                final FileTransferHelper current = mustLock.currentPushFileTransfer;
                if (clear) {
                    mustLock.currentPushFileTransfer = null;
                    if (mustLock.currentPushFileEncoder != null) {
                        mustLock.currentPushFileEncoder.stop();
                        mustLock.currentPushFileEncoder = null;
                    }
                }
                return current;

            } else if (mustLock.currentPullFileTransfer != null && mustLock.currentPullFileTransfer.requestId == requestId) {
                final FileTransferHelper current = mustLock.currentPullFileTransfer;

                if (clear) {
                    mustLock.currentPullFileTransfer = null;
                }
                return current;

            } else if (mustLock.currentDeleteFileTransfer != null && mustLock.currentDeleteFileTransfer.requestId == requestId) {
                final FileTransferHelper current = mustLock.currentDeleteFileTransfer;

                if (clear) {
                    mustLock.currentDeleteFileTransfer = null;
                }
                return current;

            } else {
                return null;
            }
        }
    }

    /**
     * Returns the counter's old value masked to 8 bits, then increments it. A counter at 256
     * yields 0, and one at 300 yields 44.
     */
    private int nextRequestId() {
        synchronized (mustLock) {
            return mustLock.requestId++ & 0xff;
        }
    }

    /**
     * Splits the query into parts sized for the current maximum packet size. Each part's command
     * id is 1000 * requestId + its index, so id 7, part 2 becomes 7002. Every part is attempted
     * even after a failure, and true is returned only if all were written.
     */
    private boolean sendGetFileInfos(final int requestId, @NonNull BoltFileQuery query) {
        Log.i(TAG, "sendGetFileInfos", requestId, query);

        boolean success = true;

        final int mtu = getMaxPacketSize();

        final List<byte[]> fileInfosReqs = BFileGetInfosCodec.encodeGetFileInfosReqParts(requestId,
                query, mtu);

        final int count = fileInfosReqs.size();
        for (int itemOffset = 0; itemOffset < count; itemOffset++) {
            final byte[] partBytes = fileInfosReqs.get(itemOffset);
            final int commandId = 1000 * requestId + itemOffset;

            success &= executeWriteCommand(partBytes, Packet.Type.BFileGetInfosReqPart,
                    commandId).success();
        }
        return success;
    }

    /**
     * Chooses the operation and offset from the transfer type. A delta transfer uses the local
     * file size as the offset. A TWO_WAY_MD5 transfer keeps operation NONE and offset 0. The
     * request is then split and written like the get-infos parts, with the same command id scheme.
     */
    private boolean sendStartTransfer(@NonNull String msg, @NonNull FileTransferHelper transferInfo) {
        msg += " sendStartTransfer";
        final int mtu = getMaxPacketSize();

        final int requestId = transferInfo.requestId;
        final BoltFileTransfer fileTransfer = transferInfo.fileTransfer;

        final String remotePath = fileTransfer.getRemotePath();

        long offset = 0;
        BFileStartTransferCodec.BFileOperation operation = BFileStartTransferCodec.BFileOperation.NONE;

        final BoltFileTransfer.BoltFileTransferType transferType = fileTransfer.getType();
        switch (transferType) {
            case PULL:
                operation = BFileStartTransferCodec.BFileOperation.PULL;
                break;

            case PUSH:
                operation = BFileStartTransferCodec.BFileOperation.PUSH;
                break;

            case PULL_DELTA:
                offset = fileTransfer.getLocalFileSize();
                operation = BFileStartTransferCodec.BFileOperation.PULL;
                break;

            case PUSH_DELTA:
                offset = fileTransfer.getLocalFileSize();
                operation = BFileStartTransferCodec.BFileOperation.PUSH;
                break;

            case TWO_WAY_MD5:
                Logger.assert_("Unexpected transferType", transferType);
                break;

            case DELETE:
                operation = BFileStartTransferCodec.BFileOperation.DELETE;
                break;
        }

        Log.v(TAG, msg, requestId, "offset=" + offset, "operation=" + operation);

        boolean success = true;

        final List<byte[]> startTransfers = BFileStartTransferCodec.encodeReqParts(
                transferInfo.requestId, remotePath, offset, operation, true, mtu);
        final int count = startTransfers.size();
        for (int itemOffset = 0; itemOffset < count; itemOffset++) {
            final byte[] partBytes = startTransfers.get(itemOffset);
            final int commandId = 1000 * transferInfo.requestId + itemOffset;

            success &= executeWriteCommand(partBytes,
                    Packet.Type.BFileStartTransferReqPart, commandId).success();
        }

        if (!success) {
            Log.e(TAG, msg, "executeWriteCommand FAILED");
        }

        return success;
    }
}
