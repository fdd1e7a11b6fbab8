/*
 * Packs a list of deleted workout ids into a blob split across SEND_DELETIONS packets, and decodes
 * both the joined blob and the device's standard blob response. The blob holds a format marker, a
 * request id, a count and that many 16-bit ids. encodeReqParts builds it and hands it to
 * BlobUtils, decodeReqPart wraps one incoming fragment, and decodeReq parses the joined bytes. The
 * response stores the deleted-file count as a uint16 in the standard response's custom bytes,
 * written by encodeRsp and read by decodeRsp.
 */
package com.ralrevio.connector.packets.bolt.workout;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutPacket.OpCode;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;
import com.ralrevio.connector.packets.bolt.blob.StdBlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResult;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResultCode;
import com.ralrevio.connector.packets.bolt.blob.StdBlobRsp;

import java.util.Arrays;

public class BWorkoutDeletionsCodec {

	private final static Logger L = new Logger("BWorkoutDeletionsCodec");

	// ╔══════════════════════════════════════════════════════════════════════════════════════════════════════════════════════╗
	// ║ BWorkoutDeletionsReq ║
	// ╚══════════════════════════════════════════════════════════════════════════════════════════════════════════════════════╝

	public static class BWorkoutDeletionsReq {

		public final int requestId;

		@NonNull
		public final int[] deletedWorkoutIds;

		public BWorkoutDeletionsReq(int requestId, @NonNull int[] deletedWorkoutIds) {
			this.requestId = requestId;
			this.deletedWorkoutIds = deletedWorkoutIds;
		}

		@Override
		public String toString() {
			return "BWorkoutDeletionsReq [requestId=" + requestId + ", deletedWorkoutIds=" + Arrays.toString(deletedWorkoutIds) + "]";
		}
	}

	/**
	 * Forwards every IBlobPacket method to the wrapped fragment, letting a decoded blob fragment
	 * travel as a workout packet.
	 */
	public static class BWorkoutDeletionsReqPart extends BWorkoutPacket implements IBlobPacket {

		@NonNull
		private final IBlobPacket blobPacket;

		public BWorkoutDeletionsReqPart(@NonNull IBlobPacket blobPacket) {
			super(Type.BWorkoutDeletionsReqPart);
			this.blobPacket = blobPacket;
		}

		@Override
		@Nullable
		public Integer getBlobId() {
			return blobPacket.getBlobId();
		}

		@Override
		public @NonNull byte[] getData() {
			return blobPacket.getData();
		}

		@Override
		public int getSequence() {
			return blobPacket.getSequence();
		}

		@Override
		public boolean isLast() {
			return blobPacket.isLast();
		}

		@Override
		public String toString() {
			return "BWorkoutDeletionsReqPart [" + blobPacket + "]";
		}
	}

	@Nullable
	public static BWorkoutDeletionsReq decodeReq(@NonNull byte[] rawData) {
		try {
			Decoder decoder = new Decoder(rawData);
			// Mirrors encoder.format(0) in encodeReqParts; the fields below follow in the same
			// order.
			decoder.format(0); // always 0
			int requestId = decoder.uint16();
			int length = decoder.uint16();
			// The count comes from the wire (0 to 65535); any exception while reading the ids is
			// caught below and gives null.
			int[] deletedWorkoutIds = new int[length];
			for (int i = 0; i < length; i++) {
				deletedWorkoutIds[i] = decoder.uint16();
			}
			return new BWorkoutDeletionsReq(requestId, deletedWorkoutIds);
		} catch (Exception e) {
			L.e("decodeDeletionsReq Exception", e);
			e.printStackTrace();
			return null;
		}
	}

	@Nullable
	public static BWorkoutDeletionsReqPart decodeReqPart(@NonNull Decoder decoder, boolean isLast) {
		IBlobPacket blobPacket = BlobUtils.decodePacketFromRaw(decoder, true, isLast);
		if (blobPacket == null) {
			L.e("decodeReqPart decodePacketFromRaw FAILED");
			return null;
		} else {
			return new BWorkoutDeletionsReqPart(blobPacket);
		}
	}

	public static Array<byte[]> encodeReqParts(int requestId, @NonNull int[] deletedWorkoutIds, int mtuSize) {
		Encoder encoder = new Encoder();
		// Ids above 255 are masked to the low byte, e.g. 300 & 0xFF = 44; the masked value is
		// written into the blob and also passed as the blob id.
		if (requestId > 255) {
			L.e("encodeReqParts invalid requestId", requestId);
			requestId = requestId & 0xFF;
		}
		int length = deletedWorkoutIds.length;
		// Counts above 65535 are clamped and only the first 65535 ids are written, so the count
		// field matches the ids that follow.
		if (length > 65535) {
			L.e("encodeReqParts invalid length", length);
			length = 65535;
		}
		encoder.format(0); // always 0
		encoder.uint16(requestId);
		encoder.uint16(length);
		for (int i = 0; i < length; i++) {
			int deletedWorkoutId = deletedWorkoutIds[i];
			// Out-of-range ids are replaced rather than dropped, so the count still matches; -1
			// and 70000 are both sent as 65535.
			if ((deletedWorkoutId < 0) || (deletedWorkoutId > 65535)) {
				L.e("encodeReqParts invalid deletedWorkoutId", deletedWorkoutId);
				deletedWorkoutId = 65535;
			}
			encoder.uint16(deletedWorkoutId);
		}

		int packetOpcode = OpCode.SEND_DELETIONS.getCode();
		int packetOpcodeLast = OpCode.SEND_DELETIONS_LAST.getCode();

		// The finished bytes, the request id, mtuSize and the two opcodes go to BlobUtils, which
		// returns the packet byte arrays.
		return BlobUtils.encodeBlobToPackets(encoder.toByteArray(), requestId, 0, packetOpcode, packetOpcodeLast, mtuSize);
	}

	// ╔══════════════════════════════════════════════════════════════════════════════════════════════════════════════════════╗
	// ║ BWorkoutDeletionsRsp ║
	// ╚══════════════════════════════════════════════════════════════════════════════════════════════════════════════════════╝

	public static class BWorkoutDeletionsRsp extends BWorkoutPacket {

		@NonNull
		private final StdBlobRsp stdBlobRsp;

		private final int deletedWorkoutCount;

		public BWorkoutDeletionsRsp(@NonNull StdBlobRsp stdBlobRsp, int deletedWorkoutCount) {
			super(Type.BWorkoutDeletionsRsp);
			this.stdBlobRsp = stdBlobRsp;
			this.deletedWorkoutCount = deletedWorkoutCount;
		}

		public int getDeletedWorkoutCount() {
			return deletedWorkoutCount;
		}

		@NonNull
		public StdBlobRsp getStdBlobRsp() {
			return stdBlobRsp;
		}

		@Override
		public String toString() {
			return "BWorkoutDeletionsRsp []";
		}
	}

	/**
	 * Always reports SUCCESS; the custom payload is only the two-byte count, e.g. 3 deleted gives
	 * a two-byte value of 3.
	 */
	@NonNull
	public static StdBlobResult encodeRsp(int deletedWorkoutCount) {
		// a) uint16: number of files deleted
		Encoder encoder = new Encoder();
		encoder.uint16(deletedWorkoutCount);

		return new StdBlobResult(StdBlobResultCode.SUCCESS, encoder.toByteArray());
	}

	@Nullable
	public static BWorkoutDeletionsRsp decodeRsp(@NonNull Decoder decoder) {
		StdBlobRsp stdBlobRsp = StdBlobReceiver.decodeStdBlobRsp(decoder);
		if (stdBlobRsp != null) {
			// Reads back the same uint16 count that encodeRsp writes as custom bytes.
			byte[] customBytes = stdBlobRsp.getCustomBytes();
			// a) uint16: number of files deleted
			Decoder customDecoder = new Decoder(customBytes);
			int deletedWorkoutCount = customDecoder.uint16();

			return new BWorkoutDeletionsRsp(stdBlobRsp, deletedWorkoutCount);
		} else {
			L.e("decodeRsp decodeStdBlobRsp FAILED");
			return null;
		}
	}
}
