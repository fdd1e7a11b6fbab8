/*
 * Encodes and decodes the handshake that opens a file transfer. The client's request is serialized
 * by encodeReqParts and split into START_FILE_TRANSFER_REQ packets, and decodeReq rebuilds it from
 * the reassembled bytes. The request carries an operation, a zip flag, a server path and a start
 * offset. The server answers with a standard blob response whose custom bytes, built by
 * encodeRspExtras, hold flags, a result code and a size, and decodeRsp unpacks them into Rsp. Both
 * directions share one flag byte built by encodeFlags and read by the decodeFlags helpers.
 */
package com.ralrevio.connector.packets.bolt.file;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.StdBlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.StdBlobRsp;

import java.util.List;

/**
 * Initiate file transfer
 * <p>
 * Request = {Client->Bolt} BFilePacket.OpCode.START_FILE_TRANSFER_REQ               // STRING
 * Response = {Bolt->Client} BFilePacket.OpCode.START_FILE_TRANSFER_RSP              // NO BLOB
 */
public class BFileStartTransferCodec {

    @NonNull
    private static final Logger L = new Logger("BFileStartTransferCodec");

    /**
     * Used by all four encode and decode methods here, so requests and response extras are written
     * and read with the same format.
     */
    static final int ENCODE_FORMAT = 0;

    public enum BFileStartTransferResult {
        SUCCESS             (0),
        FILE_NOT_FOUND      (1),
        BUSY                (2),
        INVALID_OFFSET      (3),
        FILE_ACCESS_ERROR   (4),
        OFFSET_AT_END       (5),
        INVALID_FILE_REQ    (6),
        COMPRESSION_FAILED  (7),
        /**
         * Returned by fromCode for any unlisted code, for example 42, so a response with an
         * unknown code still decodes.
         */
        UNSPECIFIED_ERROR   (8),        // serialised response contains unknown code
        ;

        @NonNull public final static BFileStartTransferResult[] VALUES = values();

        @NonNull
        private static SparseArray<BFileStartTransferResult> CODE_LOOKUP = new SparseArray<>();

        static {
            // Detect non unique codes
            for (BFileStartTransferResult code : VALUES) {
                // Class loading fails if two results share a code, so each code maps to one
                // constant.
                if (CODE_LOOKUP.indexOfKey(code.code) >= 0) {
                    throw new AssertionError("Non unique code " + code.code);
                }
                CODE_LOOKUP.put(code.code, code);
            }
        }

        private final int code;

        BFileStartTransferResult(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public boolean success() {
            return this == SUCCESS;
        }

        @NonNull
        public static BFileStartTransferResult fromCode(int code) {
            // Unlike OpCode.fromCode, this never returns null.
            BFileStartTransferResult startTransferResult = CODE_LOOKUP.get(code);
            return startTransferResult == null ? UNSPECIFIED_ERROR : startTransferResult;
        }
    }

    /**
     * Two flag bits carry the operation. encodeFlags writes NONE the same as PUSH, and decoding
     * never yields NONE; it appears only in an Rsp decoded without custom bytes.
     */
    public enum BFileOperation {
        NONE,
        PUSH,
        PULL,
        DELETE
    }

    /**
     * Request a data stream
     * <p>
     * Request = {Client->Bolt} BFilePacket.OpCode.START_FILE_TRANSFER_REQ (multipart)
     * Response = {Bolt->Client} StdBlobRsp              // via BFilePacket.OpCode.START_FILE_TRANSFER_RSP
     */
    public static class Req extends BFilePacket {

        @NonNull
        private final String serverPath;
        private final boolean zip;
        private final long offset;
        @NonNull
        private final BFileOperation operation;

        public Req(@NonNull String serverPath, @NonNull BFileOperation operation, boolean zip, long offset) {
            super(Packet.Type.BFileStartTransferReqPart);
            this.serverPath = serverPath;
            this.zip = zip;
            this.offset = offset;
            this.operation = operation;
        }

        // client to server
        public boolean zip() {
            return zip;
        }

        public long getOffset() {
            return offset;
        }

        @NonNull
        public String getServerPath() {
            return serverPath;
        }

        @NonNull
        public BFileOperation getFileOperation() {
            return operation;
        }

        @Override
        public String toString() {
            return "BFileStartTransferCodec.Req [" + operation + " " + serverPath + " offset=" + offset + "]";
        }
    }

    /**
     * Response to previous request to open a data stream
     * <p>
     * Request = {Client->Bolt} BFilePacket.OpCode.START_FILE_TRANSFER_REQ
     * Response = {Bolt->Client} BFilePacket.OpCode.START_FILE_TRANSFER_RSP           // NO BLOB
     */
    public static class Rsp extends BFilePacket {

        @NonNull
        private final StdBlobRsp stdBlobRsp;
        /**
         * Null only when the response carried no custom bytes. Otherwise it is a decoded result,
         * possibly UNSPECIFIED_ERROR.
         */
        @Nullable
        private final BFileStartTransferResult result;
        /**
         * Zero when the response carried no custom bytes.
         */
        private final long size;
        private final BFileOperation operation;
        private final boolean zip;

        public Rsp(@NonNull StdBlobRsp stdBlobRsp,
                   @Nullable BFileStartTransferResult result,
                   long size,
                   @NonNull BFileOperation operation,
                   boolean zip) {
            super(Packet.Type.BFileStartTransferRsp);
            this.stdBlobRsp = stdBlobRsp;
            this.result = result;
            this.size = size;
            this.operation = operation;
            this.zip = zip;
        }

        @Nullable
        public BFileStartTransferResult getResult() {
            return result;
        }

        public boolean isPull() {
            return operation == BFileOperation.PULL;
        }

        public long getSize() {
            return size;
        }

        @NonNull
        public StdBlobRsp getStdBlobRsp() {
            return stdBlobRsp;
        }

        // server to client
        public boolean zip() {
            return zip;
        }

        @Override
        public String toString() {
            return "BFileStartTransferCodec.Rsp [" + stdBlobRsp + " result=" + result + " size=" + size + " zip=" + zip + "]";
        }
    }


    /**
     * @param data encoded request
     * @return the request, or null if decoding failed
     */
    @Nullable
    public static Req decodeReq(@NonNull byte[] data) {
        try {
            BFileOperation operation;
            Decoder decoder = new Decoder(data);
            decoder.format(ENCODE_FORMAT);
            // The field order must match encodeReqParts: flags, null-terminated path, then uint32
            // offset. A short or malformed buffer throws and ends in the catch with null.
            int flags = decoder.uint8();
            String serverPath = decoder.stringWithNull();
            long offset = decoder.uint32();

            operation = decodeFlags_operation(flags);
            boolean zip = decodeFlags_zip(flags);

            return new Req(serverPath, operation, zip, offset);

        } catch (Exception e) {
            L.e("decodeReq Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * @param decoder containing a STANDARD BLOB with an optional "extra" containing file transfer specific data
     * @return the Rsp, or null if decoding failed
     */
    @Nullable
    public static Rsp decodeRsp(@NonNull Decoder decoder) {
        try {
            StdBlobRsp stdBlobRsp = StdBlobReceiver.decodeStdBlobRsp(decoder);
            if (stdBlobRsp == null) {
                L.e("decodeRsp decodeStdBlobRsp FAILED");
                return null;
            }

            // These custom bytes carry the file-specific extras written by encodeRspExtras.
            byte[] customBytes = stdBlobRsp.getCustomBytes();

            // An empty extra means the standard response carried nothing file-specific. The Rsp
            // then gets a null result, size 0, NONE and no zip.
            if (customBytes.length == 0) {
                return new Rsp(stdBlobRsp, null, 0, BFileOperation.NONE, false);
            }

            Decoder bfileDecoder = new Decoder(customBytes);
            bfileDecoder.format(ENCODE_FORMAT);
            // The order must match encodeRspExtras: flags, result code, then uint32 size.
            int flags = bfileDecoder.uint8();
            int resultCode = bfileDecoder.uint8();
            long size = bfileDecoder.uint32();

            BFileOperation operation = decodeFlags_operation(flags);
            boolean zip = decodeFlags_zip(flags);
            // Unknown result codes become UNSPECIFIED_ERROR rather than making the decode fail.
            BFileStartTransferResult result = BFileStartTransferResult.fromCode(resultCode);

            return new Rsp(stdBlobRsp, result, size, operation, zip);

        } catch (Exception e) {
            L.e("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * @param mtuNetSize   max network size of each packet
     * @return START_FILE_TRANSFER_REQ / START_FILE_TRANSFER_REQ_LAST packets
     */
    public static List<byte[]> encodeReqParts(int blobId,
                                              @NonNull String serverPath,
                                              long offset,
                                              @NonNull BFileOperation operation,
                                              boolean zip,
                                              int mtuNetSize) {
        Encoder enc = new Encoder();
        enc.format(ENCODE_FORMAT);
        enc.uint8(encodeFlags(operation, zip));
        enc.stringWithNull(serverPath);
        enc.uint32(offset);

        byte[] data = enc.toByteArray();
        int codeContinued = BFilePacket.OpCode.START_FILE_TRANSFER_REQ.getCode();
        int codeLast = BFilePacket.OpCode.START_FILE_TRANSFER_REQ_LAST.getCode();
        // Splits the bytes into packets of at most mtuNetSize. START_FILE_TRANSFER_REQ is the code
        // for continued parts and START_FILE_TRANSFER_REQ_LAST for the final one.
        return BlobUtils.encodeBlobToPackets(data, blobId, 0, codeContinued, codeLast, mtuNetSize);
    }

    public static byte[] encodeRspExtras(@NonNull BFileStartTransferResult result,
                                         @NonNull BFileOperation operation,
                                         long size,
                                         boolean zip) {
        // Builds only the custom bytes that decodeRsp reads. The caller embeds them in the
        // standard blob response.
        Encoder enc = new Encoder();
        enc.format(ENCODE_FORMAT);
        enc.uint8(encodeFlags(operation, zip));
        enc.uint8(result.getCode());
        enc.uint32(size);
        return enc.toByteArray();
    }

    // DECODE HELPERS
    // ===============================================================================================

    @NonNull
    private static BFileOperation decodeFlags_operation(int flags) {
        // Bits 0 and 2 together mean DELETE, and bit 0 alone means PULL. Anything else, including
        // bit 2 alone, means PUSH. For example, flags 5 give DELETE, 1 gives PULL, and 4 or 2 give
        // PUSH.
        if (Decode.bit(flags, 0) && Decode.bit(flags, 2)) {
            return BFileOperation.DELETE;
        } else if (Decode.bit(flags, 0)) {
            return BFileOperation.PULL;
        } else {
            return BFileOperation.PUSH;
        }
    }

    private static boolean decodeFlags_zip(int flags) {
        return Decode.bit(flags, 1);
    }

    // ENCODE HELPERS
    // ===============================================================================================

    private static int encodeFlags(@NonNull BFileOperation operation, boolean zip) {
        int value = 0;

        // Bit 0 is set for PULL and DELETE, and bit 2 only for DELETE. For example, DELETE with
        // zip gives 1+2+4 = 7, while PUSH and NONE both give 0.
        value = Encode.bit(value, 0, operation == BFileOperation.PULL || operation == BFileOperation.DELETE);
        value = Encode.bit(value, 1, zip);
        value = Encode.bit(value, 2, operation == BFileOperation.DELETE);

        return value;
    }

}
