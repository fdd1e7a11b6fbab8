/*
 * Encodes and decodes map-action request and response packets that share the MAP_ACTION opcode. A
 * request is an action byte and a four-byte tile id. The response repeats both and then appends a
 * result whose type depends on the action: a boolean for actions 0 to 4 and 6, and a uint16 for
 * action 5. The abstract base holds the action and tile id shared by Req and Rsp, whose private
 * constructors leave the static decoders as the only way to build them. Decoders expect the opcode
 * to be read already, and they log and return null on failure.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.connector.packets.Packet;

public abstract class BMapActionCfgPacket extends BCfgPacket {

    private final static @NonNull Logger L = new Logger("BMapActionCfgPacket");

    private final int mMapAction;

    /**
     * The tile id is read as a uint32, so it is held in a long to keep values above
     * Integer.MAX_VALUE positive.
     */
    private long mTileId;

    protected BMapActionCfgPacket(int mapAction, long tileId) {
        super(Packet.Type.BMapActionCfgPacket);
        mMapAction = mapAction;
        mTileId = tileId;
    }

    public int getMapAction() {
        return mMapAction;
    }

    public long getTilePackId() {
        return mTileId;
    }

    public static @Nullable Req decodeReq(@NonNull Decoder decoder) {
        try {
            int action = decoder.uint8();
            long tileId = decoder.uint32();
            return new Req(action, tileId);
        } catch (Exception ex) {
            L.e("decodeReq Exception", ex);
            ex.printStackTrace();
            return null;
        }
    }

    public static @Nullable Rsp decodeRsp(@NonNull Decoder decoder) {
        try {
            final int action = decoder.uint8();
            final long tilePackId = decoder.uint32();

            // The result stays null unless the action matches a known case, which is how an
            // unknown action is detected below.
            Object result = null;
            // Action 5 answers with a uint16, the others known with a boolean
            switch (action) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 6:
                    result = decoder.bool();
                    break;
                case 5:
                    result = decoder.uint16();
                    break;
            }

            // An action outside the listed cases, such as 7, has no known result type, so the
            // response is rejected instead of guessing what follows.
            if (result == null) {
                L.e("decodeRsp unknown action", action);
                return null;
            } else {
                return new Rsp(action, tilePackId, result);
            }
        } catch (Exception ex) {
            L.e("decodeRsp Exception", ex);
            ex.printStackTrace();
            return null;
        }
    }

    public static @NonNull byte[] encodeReq(int action, long tileId) {
        Encoder encoder = new Encoder();
        encoder.uint8(OpCode.MAP_ACTION.getCode());
        encoder.uint8(action);
        encoder.uint32(tileId);
        return encoder.toByteArray();
    }

    /**
     * The caller must pass a Boolean for actions 0 to 4 and 6, and an Integer for action 5, or the
     * casts throw ClassCastException. For any other action, nothing is written after the tile id.
     */
    public static @NonNull byte[] encodeRsp(int action, long tileId, @NonNull Object result) {
        Encoder encoder = new Encoder();
        encoder.uint8(OpCode.MAP_ACTION.getCode());
        encoder.uint8(action);
        encoder.uint32(tileId);
        switch (action) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
                encoder.bool((boolean) result);
                break;
            case 5:
                encoder.uint16((int) result);
                break;
        }
        return encoder.toByteArray();
    }

    public static class Req extends BMapActionCfgPacket {

        private Req(int mapAction, long tileId) {
            super(mapAction, tileId);
        }

        @Override
        public String toString() {
            return "BMapActionCfgPacket.Req [" + getMapAction() + " " + getTilePackId() + "]";
        }
    }

    public static class Rsp extends BMapActionCfgPacket {

        /**
         * This is either a Boolean or an Integer depending on the action, so readers must check
         * getMapAction before casting it.
         */
        private final @NonNull Object mResult;

        private Rsp(int mapAction, long tileId, @NonNull Object result) {
            super(mapAction, tileId);
            mResult = result;
        }

        public @NonNull Object result() {
            return mResult;
        }

        @Override
        public String toString() {
            return "BMapActionCfgPacket.Rsp [" + BoltCfg.BMapAction.toString(getMapAction()) + " " + getTilePackId() + " " + mResult + "]";
        }
    }
}
