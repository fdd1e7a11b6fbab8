/*
 * Dispatches an incoming configuration payload to the decoder for its operation, based on the
 * leading opcode byte. OpCode maps numeric codes to operations through a lookup table that is
 * built once when the class initialises and that refuses duplicate codes. create reads that byte,
 * resolves it, and hands the same decoder, positioned after the opcode, to the matching packet or
 * codec decoder. Opcodes with no decoder, UNKNOWN_OP_CODE and unrecognised bytes are logged and
 * yield null.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

public abstract class BCfgPacket extends Packet {

    @NonNull
    private final static Logger L = new Logger("BCfgPacket");

    protected BCfgPacket(@NonNull Type type) {
        super(type);
    }

    /**
     * Declaration order differs from code order; for example, SEND_DISPLAY_CFG_REQ_V1 is 3 but is
     * declared after codes 10 to 12. Always map codes with getCode and fromCode, never with
     * ordinal().
     */
    public enum OpCode {
        COMP_CFG_V1(0x00),

        BOLT_CFG_V1(0x01),

        SENSOR_CFG_V1(0x02),

        GET_PARTITION_INFO_CFG(10),

        MAP_ACTION(11),

        MAP_PACK_STATUS_CFG(12),

        SEND_DISPLAY_CFG_REQ_V1(3),

        SEND_DISPLAY_CFG_REQ_V1_LAST(4),

        SEND_DISPLAY_CFG_RSP(5),

        SEND_UPGRADE_ACTION(9),

        GET_DISPLAY_CFG(6),

        RESET_DISPLAY_CFG(7),

        UNKNOWN_OP_CODE(8),

        ROUTE_INFO_REQ(13),

        ROUTE_INFO_REQ_LAST(14),

        ROUTE_INFO_RSP(15),

        GET_ROUTE_INFO_REQ(16),

        PLAN_ID_REQ(17),

        PLAN_ID_REQ_LAST(18),

        PLAN_ID_RSP(19),

        GET_PLAN_ID_REQ(20),

        SEND_CRUX_BOLT_PREFS_V2(21),

        SEND_CRUX_BOLT_PREFS_V2_LAST(22),

        SEND_CRUX_BOLT_PREFS_V2_RSP(23),

        GET_ALL_BOLT_OWNED_CFG_V2(24),

        GET_SENSOR_CFG_V2(25),
        ;

        @NonNull
        public final static OpCode[] VALUES = OpCode.values();

        /**
         * Filled only by the static block below, so lookups work as soon as the enum is
         * initialised.
         */
        @NonNull
        private static SparseArray<OpCode> CODE_LOOKUP = new SparseArray<>();

        static {
            for (OpCode e : VALUES) {
                // A non-negative index means the code is already mapped. Giving two constants the
                // same code therefore throws AssertionError during class initialisation, which
                // makes OpCode unusable rather than letting one constant silently shadow the
                // other.
                if (CODE_LOOKUP.indexOfKey(e.code) >= 0) {
                    L.e("Bad BCfgPacket OpCode", e.code);
                    throw new AssertionError("Non unique code");
                }

                CODE_LOOKUP.put(e.code, e);
            }
        }

        @Nullable
        public static OpCode fromCode(int code) {
            // Returns null for any code without a constant, such as 26.
            return CODE_LOOKUP.get(code);
        }

        private final int code;

        private OpCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    @Nullable
    public static BCfgPacket create(@NonNull Decoder decoder) {
        // Reading the opcode advances the decoder, so each delegate starts at its own payload.
        final int cfgCode = decoder.uint8();
        final OpCode opCode = OpCode.fromCode(cfgCode);

        if (opCode == null) {
            L.e("Unrecognized opcode", cfgCode);
            return null;
        }

        switch (opCode) {
            case COMP_CFG_V1:
                return BCompCfgPacket.decodeReqRspV1(decoder);

            case BOLT_CFG_V1:
                return BBoltCfgPacket.decodeReqRspV1(decoder);

            case SENSOR_CFG_V1:
                return BSensorCfgPacket.decodeReqRspV1(decoder);
            case SEND_DISPLAY_CFG_RSP:
                return BDisplayCfgCodec.decodeSendPacketRsp(decoder);
            case GET_PARTITION_INFO_CFG:
                return BPartitionInfoCfgPacket.decodeRsp(decoder);

            case MAP_ACTION:
                return BMapActionCfgPacket.decodeRsp(decoder);

            case MAP_PACK_STATUS_CFG:
                return BMapStatusCfgPacket.decodeRsp(decoder);

            case SEND_DISPLAY_CFG_REQ_V1:
                return BDisplayCfgCodec.decodeSendPacketReq(decoder, false);

            case SEND_DISPLAY_CFG_REQ_V1_LAST:
                return BDisplayCfgCodec.decodeSendPacketReq(decoder, true);

            case RESET_DISPLAY_CFG:
                return BDisplayCfgResetPacket.decodeRsp(decoder);

            case SEND_CRUX_BOLT_PREFS_V2:
                return CruxBoltPrefsCodec.decodeSendCruxBoltPrefsPacketReq(decoder, false);
            case SEND_CRUX_BOLT_PREFS_V2_LAST:
                return CruxBoltPrefsCodec.decodeSendCruxBoltPrefsPacketReq(decoder, true);
            case SEND_CRUX_BOLT_PREFS_V2_RSP:
                return CruxBoltPrefsCodec.decodeSendCfgSetPacketRsp(decoder);

            case SEND_UPGRADE_ACTION:
                return BUpgradeActionPacket.decodeRsp(decoder);

            case ROUTE_INFO_REQ:
                return BRouteInfoCodec.decodeReqPart(decoder, false);
            case ROUTE_INFO_REQ_LAST:
                return BRouteInfoCodec.decodeReqPart(decoder, true);
            case ROUTE_INFO_RSP:
                return BRouteInfoCodec.decodeRsp(decoder);

            case PLAN_ID_REQ:
                return BPlanIdCodec.decodeReqPart(decoder, false);
            case PLAN_ID_REQ_LAST:
                return BPlanIdCodec.decodeReqPart(decoder, true);
            case PLAN_ID_RSP:
                return BPlanIdCodec.decodeRsp(decoder);

            case GET_ALL_BOLT_OWNED_CFG_V2:
                return BGetAllBoltOwnedCfgPacketV2.decodeRsp(decoder);

            case GET_SENSOR_CFG_V2:
                return BGetSensorCfgPacketV2.decodeRsp(decoder);

            // These opcodes have constants but no decoder in this method, so they are logged and
            // dropped.
            case GET_ROUTE_INFO_REQ:
            case GET_PLAN_ID_REQ:
            case GET_DISPLAY_CFG:
                L.e("create unexpected op code", opCode);
                return null;

            case UNKNOWN_OP_CODE:
                // The remaining bytes are copied only so they can be logged; no packet is
                // produced.
                L.e("create UNKNOWN_OP_CODE received", Arrays.toString(decoder.copyRemaining()));
                return null;

            default:
                // Every current OpCode constant has a case above, so this branch is reached only
                // by a constant added to the enum without a matching case here.
                Logger.assert_(opCode);
                return null;
        }
    }

}
