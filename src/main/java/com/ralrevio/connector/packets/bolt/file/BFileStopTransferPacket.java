/*
 * Models the message that stops a running file transfer and its reply, both keyed by a request id
 * sent as one byte. The base class holds the id and has a private constructor, so Req and Rsp here
 * are its only subclasses. encodeReq and encodeRsp write the STOP_FILE_TRANSFER op code
 * themselves, followed by the body. decodeReq and decodeRsp instead expect a decoder already past
 * that op code, as BFilePacket.create leaves it, and create uses decodeRsp for this code.
 */
package com.ralrevio.connector.packets.bolt.file;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

/**
 * Stop a data stream
 * <p/>
 * Request = {Client->Bolt} BFilePacket.OpCode.STOP_FILE_TRANSFER
 */
public abstract class BFileStopTransferPacket extends BFilePacket {

    @NonNull
    private static final Logger L = new Logger("BFileStopTransferPacket");

    /**
     * Carried in a single byte on the wire by both the encoders and decoders.
     */
    private final int requestId;

    private BFileStopTransferPacket(int requestId) {
        super(Packet.Type.BFileStopTransfer);
        this.requestId = requestId;
    }

    public int getRequestId() {
        return requestId;
    }

    /**
     * Stop stream
     */
    public static class Req extends BFileStopTransferPacket {


        public Req(int requestId) {
            super(requestId);
        }

        @Override
        public String toString() {
            return "BFileStopTransferPacket.Req [" + getRequestId() + "]";
        }
    }

    public static class Rsp extends BFileStopTransferPacket {

        private final int result;

        public Rsp(int requestId, int result) {
            super(requestId);
            this.result = result;
        }

        public int getResult() {
            return result;
        }

        @Override
        public String toString() {
            return "BFileStopTransferPacket.Rsp [" + getRequestId() + " " + result + "]";
        }
    }

    /**
     * @param decoder positioned after the STOP_FILE_TRANSFER op code
     * @return the request, or null if decoding failed
     */
    @Nullable
    public static Req decodeReq(@NonNull Decoder decoder) {
        try {
            // Format 0 matches what encodeReq writes after the op code.
            decoder.format(0);
            int requestId = decoder.uint8();
            return new Req(requestId);

        } catch (Exception e) {
            L.e("decodeReq Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * @param decoder positioned after the STOP_FILE_TRANSFER op code
     * @return the response, or null if decoding failed
     */
    @Nullable
    public static Rsp decodeRsp(@NonNull Decoder decoder) {
        try {
            decoder.format(0);
            // The request id comes first and the result second, matching encodeRsp.
            int requestId = decoder.uint8();
            int result = decoder.uint8();

            return new Rsp(requestId, result);

        } catch (Exception e) {
            L.e("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] encodeReq(int requestId) {
        Encoder encoder = new Encoder();
        // The op code goes first, before the format, so the bytes can be fed straight to
        // BFilePacket.create.
        encoder.uint8(BFilePacket.OpCode.STOP_FILE_TRANSFER.getCode());
        encoder.format(0);
        encoder.uint8(requestId);
        return encoder.toByteArray();
    }

    public static byte[] encodeRsp(int requestId, int result) {
        Encoder encoder = new Encoder();
        // Uses the same op code as the request, so the two are told apart by which decoder the
        // receiver calls, not by the code.
        encoder.uint8(BFilePacket.OpCode.STOP_FILE_TRANSFER.getCode());
        encoder.format(0);
        encoder.uint8(requestId);
        encoder.uint8(result);
        return encoder.toByteArray();
    }

}
