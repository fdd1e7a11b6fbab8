/*
 * Sends display values to the device as a blob and parses the device's standard blob response.
 * encodeSendValuesReqPackets passes the caller's ready blob bytes and id to BlobUtils with the
 * SET_DISPLAY_VALUES and SET_DISPLAY_VALUES_LAST opcodes, so building the blob content is the
 * caller's job. decodeRsp only wraps the standard response; it does not read the custom bytes.
 */
package com.ralrevio.connector.packets.bolt.workout;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutPacket.OpCode;
import com.ralrevio.connector.packets.bolt.blob.StdBlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.StdBlobRsp;

public class BWorkoutDisplayValuesCodec {

	@NonNull
	private final static Logger L = new Logger("BWorkoutDisplayValuesCodec");

	// ╔══════════════════════════════════════════════════════════════════════════════════════════════════════════════════════╗
	// ║ Rsp ║
	// ╚══════════════════════════════════════════════════════════════════════════════════════════════════════════════════════╝

	public static class Rsp extends BWorkoutPacket {

		/**
		 * Holds the whole standard response; callers read its result through getStdBlobRsp.
		 */
		@NonNull
		private final StdBlobRsp stdBlobRsp;

		public Rsp(@NonNull StdBlobRsp stdBlobRsp) {
			super(Type.BWorkoutDisplayValuesPacket);
			this.stdBlobRsp = stdBlobRsp;
		}

		@NonNull
		public StdBlobRsp getStdBlobRsp() {
			return stdBlobRsp;
		}

		@Override
		public String toString() {
			return "BWorkoutDisplayValuesCodec.Rsp [" + stdBlobRsp + "]";
		}
	}

	@Nullable
	public static Rsp decodeRsp(@NonNull Decoder decoder) {
		// A null from the standard decoder is logged and returned as null.
		StdBlobRsp stdBlobRsp = StdBlobReceiver.decodeStdBlobRsp(decoder);
		if (stdBlobRsp != null) {
			return new Rsp(stdBlobRsp);
		} else {
			L.e("decodeRsp decodeStdBlobRsp FAILED");
			return null;
		}
	}

	// ╔══════════════════════════════════════════════════════════════════════════════════════════════════════════════════════╗
	// ║ encodeSendValuesReqPackets ║
	// ╚══════════════════════════════════════════════════════════════════════════════════════════════════════════════════════╝

	public static Array<byte[]> encodeSendValuesReqPackets(int blobId, @NonNull byte[] blobBytes, int maxPacketSize) {
		int packetOpcode = OpCode.SET_DISPLAY_VALUES.getCode();
		int packetOpcodeLast = OpCode.SET_DISPLAY_VALUES_LAST.getCode();

		// blobBytes go unchanged to BlobUtils with maxPacketSize as the size argument, the same
		// way the deletions codec passes its mtuSize.
		return BlobUtils.encodeBlobToPackets(blobBytes, blobId, 0, packetOpcode, packetOpcodeLast, maxPacketSize);
	}
}
