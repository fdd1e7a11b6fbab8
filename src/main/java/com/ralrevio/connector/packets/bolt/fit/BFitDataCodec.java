/*
 * Wraps one decoded blob part as a BFit data packet. BlobUtils parses the raw part using the
 * caller's last-part flag, and the resulting packet forwards every blob accessor to that part.
 */
package com.ralrevio.connector.packets.bolt.fit;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;

public class BFitDataCodec {
	
	@Nullable
	public static BFitDataPacket decodeFitDataPacket(@NonNull Decoder decoder, boolean isLast) {
		
		// isLast comes from the opcode the caller matched, so SAMPLE_LAST_PART gives true. A null
		// result from BlobUtils means no packet, so null is passed on to the caller.
		final IBlobPacket blobPacket = BlobUtils.decodePacketFromRaw(decoder, false, isLast);
		
		if (blobPacket != null)
			return new BFitDataPacket(blobPacket);
		
		return null;
	}
	
	// RSP
	public static class BFitDataPacket extends BFitPacket implements IBlobPacket {
		
		/**
		 * Each IBlobPacket method delegates to this part; the wrapper adds only its packet type.
		 */
		@NonNull
		private final IBlobPacket blobPart;
		
		public BFitDataPacket(@NonNull IBlobPacket blobPart) {
			super(Packet.Type.BFitDataPacket);
			
			this.blobPart = blobPart;
		}
		
		@Override
		public Integer getBlobId() {
			return blobPart.getBlobId();
		}

		@Override
		@NonNull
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
			return "BFitDataCodec.RspPart [" + blobPart + "]";
		}
	}

}
