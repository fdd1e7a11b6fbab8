/*
 * One class serves as both the request and the response for partition storage information, under
 * the GET_PARTITION_INFO_CFG opcode. The request carries only a one-byte partition type, so
 * decodeReq builds an instance with zero free and total space. The response adds free and total
 * byte counts as four-byte unsigned values. Decoders start after the opcode, and they log and
 * return null on failure.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public class BPartitionInfoCfgPacket extends BCfgPacket {

    private final static @NonNull Logger L = new Logger("BStorageInfoCfgPacket");

    private final int mPartitionType;
    private final long mFreeSpaceBytes;
    private final long mTotalSpaceBytes;

    /**
     * Used for decoded requests, where the space figures are not on the wire and stay 0.
     */
    private BPartitionInfoCfgPacket(int partitionType) {
        this(partitionType, 0, 0);
    }

    private BPartitionInfoCfgPacket(int partitionType, long freeSpaceBytes, long totalSpaceBytes) {
        super(Packet.Type.BPartitionInfoCfgPacket);
        mPartitionType = partitionType;
        mFreeSpaceBytes = freeSpaceBytes;
        mTotalSpaceBytes = totalSpaceBytes;
    }

    public long getFreeSpaceBytes() {
        return mFreeSpaceBytes;
    }

    public int getPartitionType() {
        return mPartitionType;
    }

    public long getTotalSpaceBytes() {
        return mTotalSpaceBytes;
    }

    @Override
    public String toString() {
        // Sizes print in decimal megabytes using integer division; for example, 2,500,000,000
        // total bytes shows as 2500, and 999,999 free bytes shows as 0.
        return "BPartitionInfoCfgPacket [" + mPartitionType + " totalMb=" + (mTotalSpaceBytes / 1000000L) + "freeMb=" + (mFreeSpaceBytes / 1000000L) + "]";
    }

    public static @Nullable BPartitionInfoCfgPacket decodeReq(@NonNull Decoder decoder) {
        try {
            int partitionType = decoder.uint8();
            return new BPartitionInfoCfgPacket(partitionType);
        } catch (Exception ex) {
            L.e("decodeReqRsp Exception", ex);
            ex.printStackTrace();
            return null;
        }
    }

    public static @Nullable BPartitionInfoCfgPacket decodeRsp(@NonNull Decoder decoder) {
        try {
            final int partitionType = decoder.uint8();
            // Free space comes before total space on the wire, and encodeRsp writes them in the
            // same order.
            final long freeSpaceBytes = decoder.uint32();
            final long totalSpaceBytes = decoder.uint32();
            return new BPartitionInfoCfgPacket(partitionType, freeSpaceBytes, totalSpaceBytes);
        } catch (Exception ex) {
            L.e("decodeReqRsp Exception", ex);
            ex.printStackTrace();
            return null;
        }
    }

    public static byte[] encodeReq(int partitionType) {
        final Encoder encoder = new Encoder();
        encoder.uint8(OpCode.GET_PARTITION_INFO_CFG.getCode());
        encoder.uint8(partitionType);
        return encoder.toByteArray();
    }

    public static byte[] encodeRsp(int partitionType, long freeSpaceBytes, long totalSpaceBytes) {
        final Encoder encoder = new Encoder();
        encoder.uint8(OpCode.GET_PARTITION_INFO_CFG.getCode());
        encoder.uint8(partitionType);
        // Negative sizes are clamped to 0 before writing; for example, -1 is sent as 0.
        encoder.uint32(Math.max(freeSpaceBytes, 0));
        encoder.uint32(Math.max(totalSpaceBytes, 0));
        return encoder.toByteArray();
    }
}
