/*
 * Builds and parses the status of the sensor manager. The status is the connection state of the
 * BTLE and ANT stacks and whether each stack is currently discovering. The request is the bare
 * SENSOR_MANAGER_STATUS opcode byte. The response body holds one flags byte and then two state
 * codes. encodeRsp writes the opcode before the body, and decodeRsp starts after it.
 */
package com.ralrevio.connector.packets.bolt.sensors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.bolt.BoltSensor;
import com.ralrevio.connector.packets.Packet;

public abstract class BSensorManagerStatusPacket extends BSensorPacket {

    @NonNull
    private static final Logger L = new Logger("BSensorManagerStatusPacket");

    protected BSensorManagerStatusPacket() {
        super(Packet.Type.BSensorManagerStatusPacket);
    }

    /**
     * Returns a single byte rather than an array, because the request has no body beyond the
     * opcode.
     */
    public static byte encodeReq() {
        return OpCode.SENSOR_MANAGER_STATUS.getCode();
    }

    /**
     * The layout is: opcode, flags, BTLE state code, ANT state code. Bit 0 of the flags marks BTLE
     * discovery and bit 1 marks ANT discovery, so both discovering gives flags 3.
     */
    @NonNull
    public static byte[] encodeRsp(@NonNull HardwareConnectorEnums.HardwareConnectorState btleState,
                                   boolean isBtleDiscovering,
                                   @NonNull HardwareConnectorEnums.HardwareConnectorState antState,
                                   boolean isAntDiscovering) {
        Encoder encoder = new Encoder();
        int flags = 0;
        if (isBtleDiscovering) flags |= 1;
        if (isAntDiscovering) flags |= 2;
        encoder.uint8(OpCode.SENSOR_MANAGER_STATUS.getCode());
        encoder.uint8(flags);
        encoder.uint8(btleState.getCode());
        encoder.uint8(antState.getCode());
        return encoder.toByteArray();
    }

    /**
     * The decoder must already be positioned past the opcode, which is how BSensorPacket.create
     * calls it. The three bytes are read in the order encodeRsp writes them.
     */
    @Nullable
    public static Rsp decodeRsp(@NonNull Decoder decoder) {
        try {
            int flags = decoder.uint8();
            int btleStateCode = decoder.uint8();
            int antStateCode = decoder.uint8();

            // Each bit is tested separately. For example, flags 2 decodes as BTLE not discovering
            // and ANT discovering, and any higher bits are ignored.
            boolean isBtleDiscovering = (flags & 1) > 0;
            boolean isAntDiscovering = (flags & 2) > 0;

            HardwareConnectorEnums.HardwareConnectorState btleState = HardwareConnectorEnums.HardwareConnectorState.fromCode(btleStateCode);
            // An unknown state code for either stack makes the whole response null instead of
            // producing a partial status.
            if (btleState == null) {
                L.e("decodeRsp invalid btleStateCode", btleStateCode);
                return null;
            }
            HardwareConnectorEnums.HardwareConnectorState antState = HardwareConnectorEnums.HardwareConnectorState.fromCode(antStateCode);
            if (antState == null) {
                L.e("decodeRsp invalid antStateCode", antStateCode);
                return null;
            }

            return new Rsp(btleState, isBtleDiscovering, antState, isAntDiscovering);
        } catch (Exception e) {
            L.e("decodeRsp Exception", e);
        }
        return null;
    }

    /**
     * Decoded response, exposed through the BSensorManagerStatus interface.
     */
    public static class Rsp extends BSensorManagerStatusPacket implements BoltSensor.BSensorManagerStatus {

        @NonNull
        private final HardwareConnectorEnums.HardwareConnectorState btleState;
        /**
         * The two discovery flags have package access and are not final, unlike the state fields.
         */
        boolean isBtleDiscovering;
        @NonNull
        private final HardwareConnectorEnums.HardwareConnectorState antState;
        boolean isAntDiscovering;

        public Rsp(@NonNull HardwareConnectorEnums.HardwareConnectorState btleState,
                   boolean isBtleDiscovering,
                   @NonNull HardwareConnectorEnums.HardwareConnectorState antState,
                   boolean isAntDiscovering) {
            this.btleState = btleState;
            this.isBtleDiscovering = isBtleDiscovering;
            this.antState = antState;
            this.isAntDiscovering = isAntDiscovering;
        }

        @Override
        @NonNull
        public HardwareConnectorEnums.HardwareConnectorState getAntState() {
            return antState;
        }

        @Override
        @NonNull
        public HardwareConnectorEnums.HardwareConnectorState getBtleState() {
            return btleState;
        }

        @Override
        public boolean isAntDiscovering() {
            return isAntDiscovering;
        }

        @Override
        public boolean isBtleDiscovering() {
            return isBtleDiscovering;
        }

        @Override
        public String toString() {
            return "BSensorManagerStatusPacket.Rsp [" +
                    "btleState=" + btleState +
                    ", isBtleDiscovering=" + isBtleDiscovering +
                    ", antState=" + antState +
                    ", isAntDiscovering=" + isAntDiscovering +
                    ']';
        }
    }
}
