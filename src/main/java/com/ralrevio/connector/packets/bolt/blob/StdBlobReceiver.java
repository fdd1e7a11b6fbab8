/*
 * Reassembles incoming blob request packets grouped by blob ID and hands each finished blob to the
 * subclass through onBlob. Each blob ID has its own receiver, kept in a SparseArray that is only
 * touched while holding the ML lock; addPacket creates the receiver on first sight of an ID, and
 * onComplete removes it. When a response op code is configured, every intermediate packet and
 * every final outcome is encoded as op code, request ID, sequence, result code and custom bytes,
 * then passed to sendRsp. decodeStdBlobRsp reads the same layout from the request ID onward,
 * without the op code byte.
 */
package com.ralrevio.connector.packets.bolt.blob;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;

/**
 * Collects blob request packets per blob ID and hands each complete blob to {@link #onBlob(int, int, IBlob)}.
 */
public abstract class StdBlobReceiver {

    @NonNull
    private static final Logger L = new Logger("StdBlobReceiver");

    /**
     * Holds the state shared between threads; every read or write of receivers in this class
     * happens inside synchronized (ML).
     */
    private static class MustLock {

        /** Index is the blob ID. */
        @NonNull
        final SparseArray<MyBlobReceiver> receivers = new SparseArray<>();

    }

    /**
     * A packet arriving with opCodeLast is decoded as the final packet of its blob; a null
     * rspOpCode turns off every status response, including final results.
     */
    protected StdBlobReceiver(int opCode, int opCodeLast, @Nullable Integer rspOpCode) {
        mOpCode = opCode;
        mOpCodeLast = opCodeLast;
        mRspOpCode = rspOpCode;
    }

    // BEGIN Abstract Callbacks ___________________________________________________________________

    @NonNull
    protected abstract Logger L();

    /**
     * Complete blob has been received. Return a result to complete the request and send it as response, or null to
     * leave the request open.
     */
    @Nullable
    protected abstract StdBlobResult onBlob(int blobId, int lastSeq, @NonNull IBlob blob);

    // END Abstract Callbacks _____________________________________________________________________

    protected void sendRsp(@NonNull byte[] rsp) {
    }

    /**
     * Tracks one in-flight blob; requestId is both the key it was stored under in ML.receivers and
     * the request ID echoed in responses.
     */
    private class MyBlobReceiver extends BlobReceiver {

        final int requestId;

        MyBlobReceiver(int requestId) {
            this.requestId = requestId;
        }

        @Override
        @NonNull
        protected Logger L() {
            return StdBlobReceiver.this.L();
        }

        @Override
        protected void onAdd(IBlobPacket packet, boolean complete) {
            // Only non-final packets get PACKET_RCVD, so the packet that completes a blob produces
            // just one status: the result of onBlob or of a failure callback.
            if (!complete) {
                checkSendRsp(requestId, getLastSeq(), StdBlobResult.PACKET_RCVD);
            }
        }

        @Override
        protected void onBlob(@NonNull IBlob blob) {
            int lastSeq = getLastSeq();

            try {
                Integer blobId = blob.getBlobId();
                // The assembled blob must carry the same ID it was collected under; a missing or
                // different ID is answered with DECODING_ERROR and the receiver is dropped.
                if ((blobId == null) || (blobId != requestId)) {
                    L.e("onBlob unexpected blob id", blobId, requestId);
                    onComplete(requestId, lastSeq, StdBlobResult.DECODING_ERROR);
                    return;
                }

                // A null result sends nothing and leaves this receiver in the map, so the request
                // stays open until the subclass calls onComplete itself.
                StdBlobResult result = StdBlobReceiver.this.onBlob(blobId, lastSeq, blob);
                if (result != null) {
                    onComplete(blobId, lastSeq, result);
                }
            } catch (Exception e) {
                // An exception thrown by the subclass handler is reported to the sender as
                // DECODING_ERROR and also closes the request.
                L().e("onBlob Exception", e);
                e.printStackTrace();

                onComplete(requestId, lastSeq, StdBlobResult.DECODING_ERROR);
            }
        }

        @Override
        protected final void onBlobDecodeFailed() {
            onComplete(requestId, getLastSeq(), StdBlobResult.DECODING_ERROR);
        }

        @Override
        protected final void onOutOfSequence(IBlobPacket packet, int sequence) {
            onComplete(requestId, getLastSeq(), StdBlobResult.OUT_OF_SEQUENCE);
        }

    }

    /** Incoming request packet op code. */
    private final int mOpCode;

    /** Op code of the last packet of an incoming request. */
    private final int mOpCodeLast;

    /** If not null then send a response upon receiving each packet with the current status of the request. */
    @Nullable
    private final Integer mRspOpCode;

    @NonNull
    private final MustLock ML = new MustLock();

    /**
     * Sends the final status before removing the entry, so a later packet with the same ID starts
     * a fresh receiver. Subclasses can call this to close a request they left open by returning
     * null.
     */
    protected void onComplete(int requestId, int sequence, @NonNull StdBlobResult result) {
        checkSendRsp(requestId, sequence, result);

        synchronized (ML) {
            ML.receivers.remove(requestId);
        }
    }

    /**
     * With rspOpCode 5, request 7, sequence 3 and SUCCESS with no custom bytes, the response sent
     * is the bytes 5, 7, 3, 0.
     */
    private void checkSendRsp(int requestId, int sequence, @NonNull StdBlobResult result) {
        if (mRspOpCode != null) {
            sendRsp(encodeStdBlobRsp(mRspOpCode, requestId, sequence, result.getStdBlobResultCode(), result.getCustomBytes()));
        }
    }

    public boolean addPacket(int opCode, @NonNull Decoder decoder) {
        // The final-packet flag comes only from comparing the op code with mOpCodeLast.
        IBlobPacket packet = BlobUtils.decodePacketFromRaw(decoder, true, opCode == mOpCodeLast);
        if (packet == null) {
            L().e("addPacket decodePacketFromRaw FAILED");
            return false;
        } else {
            return addPacket(packet);
        }
    }

    /**
     * Returns false only when the packet has no blob ID; true means the packet was handed to a
     * receiver, not that it was valid or in sequence.
     */
    public boolean addPacket(@NonNull IBlobPacket packet) {
        Integer blobId = packet.getBlobId();
        if (blobId == null) {
            L().e("addPacket id null");
            return false;
        }

        final MyBlobReceiver receiver;
        // Lookup and insert share one lock so that two threads seeing a new ID get the same
        // receiver; the receiver's addPacket then runs outside the lock.
        synchronized (ML) {
            MyBlobReceiver tmp = ML.receivers.get(blobId);
            if (tmp == null) {
                ML.receivers.put(blobId, tmp = new MyBlobReceiver(blobId));
            }
            receiver = tmp;
        }

        receiver.addPacket(packet);

        return true;
    }

    /**
     * Decode a blob request result packet.
     * 
     * @return result if it could be decoded.
     */
    @Nullable
    public static StdBlobRsp decodeStdBlobRsp(@NonNull Decoder decoder) {
        try {
            // Reads three single bytes in the order encodeStdBlobRsp writes them after its op code
            // byte.
            int requestId = decoder.uint8();
            int sequence = decoder.uint8();

            int codeValue = decoder.uint8();
            StdBlobResultCode code = StdBlobResultCode.fromCode(codeValue);

            // An unknown result code yields null instead of a response with no code.
            if (code == null) {
                L.e("decodeStdBlobRsp invalid stdBlobResultCodeCode", codeValue);
                return null;
            }

            // Everything after the result code becomes custom bytes, which may be empty.
            byte[] customBytes = decoder.copyRemaining();
            return new StdBlobRsp(requestId, sequence, code, customBytes);

        } catch (Exception e) {
            L.e("decodeStdBlobRsp Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Encode a blob request result packet.
     * 
     * @return Encoded packet.
     */
    @NonNull
    private static byte[] encodeStdBlobRsp(int opCode, int requestId, int sequence, @NonNull StdBlobResultCode code, @NonNull byte[] customBytes) {
        Encoder encoder = new Encoder();
        encoder.uint8(opCode);
        encoder.uint8(requestId);
        encoder.uint8(sequence);
        encoder.uint8(code.getCode());
        encoder.bytes(customBytes);
        return encoder.toByteArray();
    }
}
