/*
 * Decodes a file-data packet by letting BlobUtils parse the raw bytes, then wraps the resulting
 * blob part in a BFilePacket of type BFileDataPacket. Every IBlobPacket accessor on that wrapper
 * forwards to the wrapped part.
 */
package com.ralrevio.connector.packets.bolt.file;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;

public class BFileDataCodec {

    @Nullable
    public static BFileDataPacket decodeFileDataPacket(@NonNull Decoder decoder, boolean isLast) {
        // Both the fixed true argument and isLast go straight to BlobUtils; a null result is
        // passed on as null instead of being wrapped, so callers must check for it.
        IBlobPacket packet = BlobUtils.decodePacketFromRaw(decoder, true, isLast);
        if (packet != null) {
            return new BFileDataPacket(packet);
        } else {
            return null;
        }
    }

    public static class BFileDataPacket extends BFilePacket implements IBlobPacket {

        @NonNull
        private final IBlobPacket blobPart;

        public BFileDataPacket(@NonNull IBlobPacket blobPart) {
            super(Packet.Type.BFileDataPacket);
            this.blobPart = blobPart;
        }

        @Override
        public Integer getBlobId() {
            return blobPart.getBlobId();
        }

        @NonNull
        @Override
        public byte[] getData() {
            return blobPart.getData();
        }

        @Override
        public int getSequence() {
            return blobPart.getSequence();
        }

        @Override
        public boolean isLast() {
            return blobPart.isLast();
        }

        @Override
        public String toString() {
            return "BFileDataCodec.RspPart [" + blobPart + "]";
        }
    }
}
