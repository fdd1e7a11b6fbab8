/*
 * Decodes and encodes the map tile-pack status packet, wrapping the tile id, status, progress and
 * error in a BoltCfg.BMapTilePackStatus. After the MAP_PACK_STATUS_CFG opcode, the wire holds a
 * four-byte tile id and then one byte each for status, error and progress. Decoding logs and
 * returns null if reading fails.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.connector.packets.Packet;

public class BMapStatusCfgPacket extends BCfgPacket {

    private final static @NonNull Logger L = new Logger("BMapStatusCfgPacket");

    private final @NonNull BoltCfg.BMapTilePackStatus mStatus;

    protected BMapStatusCfgPacket(long tileId, int mapStatus, int mapStatusProgress, byte mapStatusError) {
        super(Packet.Type.BMapStatusCfgPacket);
        mStatus = new BoltCfg.BMapTilePackStatus(tileId, mapStatus, mapStatusProgress, mapStatusError);
    }

    public @NonNull BoltCfg.BMapTilePackStatus getStatus() {
        return mStatus;
    }

    @Override
    public String toString() {
        return "BMapStatusCfgPacket [" + mStatus + "]";
    }

    public static @Nullable BMapStatusCfgPacket decodeRsp(@NonNull Decoder decoder) {
        try {
            final long tilePackId = decoder.uint32();
            final int mapStatus = decoder.uint8();
            // The error is read before progress, unlike the constructor's argument order, and is
            // narrowed to a byte, so a wire value of 200 becomes -56.
            final byte mapStatusError = (byte) decoder.uint8();
            final int mapStatusProgress = decoder.uint8();
            return new BMapStatusCfgPacket(tilePackId, mapStatus, mapStatusProgress, mapStatusError);
        } catch (Exception ex) {
            L.e("decodeRsp Exception", ex);
            ex.printStackTrace();
            return null;
        }
    }

    public static byte[] encodeRsp(long tileId, int status, int progress, byte error) {
        final Encoder encoder = new Encoder();
        encoder.uint8(OpCode.MAP_PACK_STATUS_CFG.getCode());
        encoder.uint32(tileId);
        encoder.uint8(status);
        // The error goes out before progress, matching the order in which decodeRsp reads them.
        encoder.uint8(error);
        encoder.uint8(progress);
        return encoder.toByteArray();
    }
}
