/*
 * Defines the op codes of the file protocol and turns an incoming file packet into a typed object.
 * create reads one op-code byte and looks it up in OpCode's code table. It then hands the decoder,
 * positioned after that byte, to the matching codec, and it returns null for unknown codes and for
 * the client request codes.
 */
package com.ralrevio.connector.packets.bolt.file;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.BPacket;

public abstract class BFilePacket extends BPacket {


    @NonNull
    private static final Logger L = new Logger("BFilePacket");

    public enum OpCode {
        UNKNOWN_OP_CODE(0),

        // [C] - BLOB packet
        GET_FILE_INFOS_REQ(1),
        GET_FILE_INFOS_REQ_LAST(2),

        GET_FILE_INFOS_RSP(3),

        // [S] - BLOB packet
        FILE_INFOS(4),
        FILE_INFOS_LAST(5),

        // [C] - BLOB packet - answered by START_FILE_TRANSFER_RSP
        START_FILE_TRANSFER_REQ(6),
        START_FILE_TRANSFER_REQ_LAST(7),

        // [S] - standard BLOB response
        START_FILE_TRANSFER_RSP(8),

        STOP_FILE_TRANSFER(9),

        FILE_DATA(10),
        FILE_DATA_LAST(11),
        ;

        /**
         * values() returns a new array on every call, so the array is kept once and reused for
         * building the lookup table.
         */
        public final static OpCode[] VALUES = values();

        @NonNull
        private static SparseArray<OpCode> CODE_LOOKUP = new SparseArray<>();

        static {
            // Detect non unique codes
            for (OpCode opCode : VALUES) {
                // Class loading fails with an AssertionError if two constants share a code, so
                // fromCode can never be ambiguous.
                if (CODE_LOOKUP.indexOfKey(opCode.code) >= 0) {
                    throw new AssertionError("Non unique code");
                }
                CODE_LOOKUP.put(opCode.code, opCode);
            }
        }

        private final int code;

        OpCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        @Nullable
        public static OpCode fromCode(int code) {
            // Returns null for any code not in the table, for example 12.
            return CODE_LOOKUP.get(code);
        }
    }

    protected BFilePacket(@NonNull Packet.Type type) {
        super(type);
    }

    // DECODE HELPERS
    // ===============================================================================================

    @Nullable
    public static BFilePacket create(@NonNull Decoder decoder) {

        // The first byte is the op code. The decoder is passed on already positioned after it, so
        // each codec reads only its own body.
        int opCodeInt = decoder.uint8();
        OpCode opCode = OpCode.fromCode(opCodeInt);

        if (opCode == null) {
            L.e("Unrecognized opcode", opCodeInt);
            return null;
        }

        switch (opCode) {
            case GET_FILE_INFOS_RSP:
                return BFileGetInfosCodec.decodeGetFileInfosRsp(decoder);

            case FILE_INFOS:
                return BFileInfosCodec.decodeFileInfosPart(decoder, false);
            case FILE_INFOS_LAST:
                return BFileInfosCodec.decodeFileInfosPart(decoder, true);

            case START_FILE_TRANSFER_RSP:
                return BFileStartTransferCodec.decodeRsp(decoder);

            case STOP_FILE_TRANSFER:
                return BFileStopTransferPacket.decodeRsp(decoder);

            case FILE_DATA:
                return BFileDataCodec.decodeFileDataPacket(decoder, false);
            case FILE_DATA_LAST:
                return BFileDataCodec.decodeFileDataPacket(decoder, true);

            // These are request codes the client sends, and this method rejects them with null
            // instead of decoding them.
            case GET_FILE_INFOS_REQ:
            case GET_FILE_INFOS_REQ_LAST:
            case START_FILE_TRANSFER_REQ:
            case START_FILE_TRANSFER_REQ_LAST:
            case UNKNOWN_OP_CODE:
                L.e("create unexpected op code", opCode);
                return null;

            // Reached only if a constant is added to OpCode without a matching case above.
            default:
                Logger.assert_(opCode.name());
                return null;
        }
    }

}
