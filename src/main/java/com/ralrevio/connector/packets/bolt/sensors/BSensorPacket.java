/*
 * Common base for the sensor-management packets, sharing the one-byte opcode that begins each
 * message. create reads that opcode and hands the rest of the decoder to the matching subclass
 * decoder. Sensor status arrives as blob fragments, and the opcode tells whether a fragment is the
 * last one. Unknown opcodes yield null.
 */
package com.ralrevio.connector.packets.bolt.sensors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

@SuppressWarnings("WeakerAccess")
public abstract class BSensorPacket extends Packet {

    @NonNull
    private static final Logger L = new Logger("BSensorPacket");

    /**
     * Each opcode is stored as one byte, with codes 0 to 6.
     */
    public enum OpCode {
        START_DISCOVERY(0), STOP_DISCOVERY(1), SENSOR_STATUS(2), SENSOR_STATUS_LAST(3), PAIR_FORGET(4), SENSOR_MANAGER_STATUS(5), UNKNOWN_OP_CODE(6);

        /**
         * The values array is cached so that fromCode does not allocate a fresh copy on every
         * lookup.
         */
        @NonNull
        public static final OpCode[] VALUES = OpCode.values();

        private final byte code;

        OpCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Finds the opcode by a linear scan of the constants. A code with no constant, such as 9,
         * returns null.
         */
        @Nullable
        public static OpCode fromCode(int code) {
            for (OpCode value : VALUES) {
                if (value.code == code) return value;
            }
            return null;
        }
    }

    protected BSensorPacket(@NonNull Packet.Type type) {
        super(type);
    }

    /**
     * Consumes exactly the opcode byte, so each branch's decoder starts at the message body.
     */
    @Nullable
    public static BSensorPacket create(@NonNull Decoder decoder) {
        int opCodeCode = decoder.uint8();
        OpCode opCode = OpCode.fromCode(opCodeCode);

        if (opCode == null) {
            L.e("Unrecognized opcode", opCodeCode);
            return null;
        }

        switch (opCode) {
            case START_DISCOVERY:
                return BStartDiscoveryPacket.decodeRsp(decoder);
            case STOP_DISCOVERY:
                return BStopDiscoveryPacket.decodeRsp(decoder);
            case SENSOR_STATUS:
                // Both status opcodes go to the same fragment decoder. The flag marks whether this
                // fragment ends the blob.
                return BSensorStatusPacket.decodeRspPart(decoder, false);
            case SENSOR_STATUS_LAST:
                return BSensorStatusPacket.decodeRspPart(decoder, true);
            case PAIR_FORGET:
                return BPairSensorPacket.decodeRsp(decoder);
            case SENSOR_MANAGER_STATUS:
                return BSensorManagerStatusPacket.decodeRsp(decoder);
            case UNKNOWN_OP_CODE:
                L.e("create UNKNOWN_OP_CODE received");
                return null;
            default:
                // This branch cannot be reached while every constant has a case above. It raises
                // an error if a new opcode is added without a case.
                throw new AssertionError(opCode.name());
        }
    }
}
