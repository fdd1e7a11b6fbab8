/*
 * Models an upgrade-action exchange: a request carries one action byte, and a response carries
 * that action plus a success flag. Both share the action field in the abstract base and the
 * SEND_UPGRADE_ACTION opcode. Req and Rsp have private constructors, so outside this class
 * instances come only from decodeReq and decodeRsp. The encoders write the opcode first while the
 * decoders start at the action byte, so callers must consume the opcode before decoding.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public abstract class BUpgradeActionPacket extends BCfgPacket {

    @NonNull
    private static final Logger L = new Logger("BUpgradeActionPacket");

    public static class Req extends BUpgradeActionPacket {

        private Req(int upgradeAction) {
            super(upgradeAction);
        }

        @Override
        public String toString() {
            return "BUpgradeActionPacket.Req [upgradeAction=" + getUpgradeAction() + "]";
        }

    }

    public static class Rsp extends BUpgradeActionPacket {

        private final boolean success;

        private Rsp(int upgradeAction, boolean success) {
            super(upgradeAction);
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }

        @Override
        public String toString() {
            return "BUpgradeActionPacket.Rsp [upgradeAction=" + getUpgradeAction() + ", success=" + success + "]";
        }

    }

    private final int upgradeAction;

    private BUpgradeActionPacket(int upgradeAction) {
        super(Packet.Type.BUpgradeActionPacket);
        this.upgradeAction = upgradeAction;
    }

    public int getUpgradeAction() {
        return upgradeAction;
    }

    // ------------------------------------------------------------------------
    // CODECS
    // ------------------------------------------------------------------------

    @NonNull
    public static Req decodeReq(@NonNull Decoder decoder) {
        // Nothing here catches exceptions, so any decoder failure reaches the caller, and a
        // returned Req is never null.
        int action = decoder.uint8();
        return new Req(action);
    }

    @NonNull
    public static Rsp decodeRsp(@NonNull Decoder decoder) {
        int action = decoder.uint8();
        // The response layout is the action byte then a bool, matching what encodeRsp writes after
        // its opcode.
        boolean success = decoder.bool();
        return new Rsp(action, success);
    }

    @NonNull
    public static byte[] encodeReq(int action) {
        Encoder encoder = new Encoder();
        encoder.uint8(BCfgPacket.OpCode.SEND_UPGRADE_ACTION.getCode());
        encoder.uint8(action);
        return encoder.toByteArray();
    }

    /**
     * Shares the request's opcode, so on the wire a response differs from a request only by its
     * trailing success bool.
     */
    @NonNull
    public static byte[] encodeRsp(int action, boolean success) {
        Encoder encoder = new Encoder();
        encoder.uint8(BCfgPacket.OpCode.SEND_UPGRADE_ACTION.getCode());
        encoder.uint8(action);
        encoder.bool(success);
        return encoder.toByteArray();
    }

}
