/*
 * Reads the one-byte opcode that starts a BFit packet and hands the rest of the decoder to the
 * matching packet decoder. The OpCode enum maps wire codes to constants through a lookup table
 * filled once when the enum loads. That step throws an AssertionError if two constants share a
 * code. An unrecognised code and the explicit unknown code both log an error and return null.
 */
package com.ralrevio.connector.packets.bolt.fit;

import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.BPacket;

/**
 * Base class for all BFit packets.
 * <p>
 * All packets have a one byte OpCode as their first byte.
 */
public abstract class BFitPacket extends BPacket {
    private static final Logger L = new Logger("BFitPacket");

    public BFitPacket(@NonNull Packet.Type type) {
        super(type);
    }

    public static BFitPacket create(Decoder d) {
        // This read moves the decoder past the opcode, so each decoder below starts at the first
        // payload byte.
        final int opCodeInt = d.uint8();
        final OpCode opCode = OpCode.fromCode(opCodeInt);

        if (opCode == null) {
            L.e("Unrecognized opcode", opCodeInt);
            return null;
        }

        // Both sample opcodes share one decoder and differ only in the last-part flag; code 3
        // gives isLast true and code 2 gives false.
        switch (opCode) {
            case START_TRANSFER:
                return BFitStartTransferPacket.decodeRsp(d);
            case STOP_TRANSFER:
                return BFitStopTransferPacket.decodeRsp(d);
            case SAMPLE_PART:
                return BFitDataCodec.decodeFitDataPacket(d, false);
            case SAMPLE_LAST_PART:
                return BFitDataCodec.decodeFitDataPacket(d, true);

            case UNKNOWN_OP_CODE: {
                L.e("create UNKNOWN_OP_CODE received");
                return null;
            }
            // Every current constant has its own case, so this line runs only if a constant is
            // added to OpCode without a matching case.
            default:
                throw new AssertionError(opCode.name());
        }
    }

    public static enum OpCode {
        START_TRANSFER(0),
        STOP_TRANSFER(1),
        SAMPLE_PART(2),
        SAMPLE_LAST_PART(3),

        UNKNOWN_OP_CODE(255);

        @NonNull
        private final static SparseArray<OpCode> CODE_LOOKUP = new SparseArray<>();
        @NonNull
        public final static OpCode[] VALUES = values();

        final private int code; // IMPORTANT Must be unique

        private OpCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        static {
            // VALUES and CODE_LOOKUP are declared above this block, so they are already
            // initialised when it runs.
            for (OpCode value : VALUES) {
                if (CODE_LOOKUP.indexOfKey(value.code) >= 0)
                    throw new AssertionError("Non unique code");

                CODE_LOOKUP.put(value.code, value);
            }
        }

        public static OpCode fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }
    }
}
