/*
 * Carries remote notification events. A request is an event type plus a length-prefixed message,
 * handed to BlobUtils for sending and read back from a blob. A response is three one-byte fields.
 * On decode, the request takes its id from the blob rather than from the payload. Every decoding
 * failure is logged and yields null, whether it is an exception, an unknown type or result code,
 * or a missing blob id.
 */
package com.ralrevio.connector.packets.bolt.notif;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.bolt.BoltNotif;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.IBlob;

public class BNotifEventCodec {

	private static final Logger L = new Logger("BNotifEventCodec");
	
	@Nullable
	public static Req decodeReq(@NonNull IBlob blob) {
		try {
			// The blob's data holds the payload from the type byte onward; no opcode is read here,
			// unlike in decodeRsp's input.
			final Decoder d = new Decoder(blob.getData());
			
			final int typeCode = d.uint8();
			
			final BoltNotif.BRemoteNotifEvent type = BoltNotif.BRemoteNotifEvent.fromCode(typeCode);
			
			if (type == null) {
				L.e("decodeReq invalid typeCode", typeCode);
				return null;
			}
			
			final String msg = d.stringWithLen();

			// A blob without an id yields no request, even when the payload itself parsed.
			final Integer blobId = blob.getBlobId();
			
			if (blobId == null) {
				L.e("decodeReq no blobId");
				return null;
			} 
			
			return new Req(blobId, type, msg);
			
		} catch (Exception e) {
			L.e("decodeReq Exception", e);
			e.printStackTrace();
			return null;
		}
	}

	@Nullable
	public static Rsp decodeRsp(@NonNull Decoder d) {
		try {
			// The three bytes mirror encodeRsp after its opcode and are read directly, with no
			// blob framing.
			final int eventId = d.uint8();
			final int sequence = d.uint8();
			final int resultCode = d.uint8();
			
			final BoltNotif.BNotifEventResult result = BoltNotif.BNotifEventResult.fromCode(resultCode);
			
			if (result == null) {
				L.e("decodeRsp invalid resultCode", resultCode);
				return null;
			}
			
			return new Rsp(eventId, sequence, result);
		} catch (Exception e) {
			L.e("decodeRsp Exception", e);
			e.printStackTrace();
			return null;
		}
	}
	
	public static Array<byte[]> encodeReqParts(@NonNull BoltNotif.BRemoteNotifEvent type, int id, @NonNull String msg, int maxPartSize) {
		// The payload is a type byte followed by the length-prefixed message, which decodeReq
		// reads back in the same order.
		final Encoder e = new Encoder();
		e.uint8(type.getCode());
		e.stringWithLen(msg);
		
		final byte opCode = BNotifPacket.OpCode.NOTIFEVENT.getCode();
		final byte opCodeLast = BNotifPacket.OpCode.NOTIFEVENTLAST.getCode();
		
		// The whole payload goes to BlobUtils with the id, both opcodes and maxPartSize, and the
		// packets it returns are this method's result.
		return BlobUtils.encodeBlobToPackets(e.toByteArray(), id, 0, opCode, opCodeLast, maxPartSize);
	}
	
	public static byte[] encodeRsp(int id, int sequence, @NonNull BoltNotif.BNotifEventResult result) {
		final Encoder e = new Encoder();
		e.uint8(BNotifPacket.OpCode.NOTIFEVENT.getCode());
		// id and sequence each take one byte on the wire and are read back by decodeRsp's uint8
		// calls, so only 0 to 255 applies.
		e.uint8(id);
		e.uint8(sequence);
		e.uint8(result.getCode());
		return e.toByteArray();
	}
	
	//
	// Objects
	//

	public static class Req {

		/**
		 * Filled from the blob id in decodeReq, not from the payload.
		 */
		private final int id;

		@NonNull
		private final BoltNotif.BRemoteNotifEvent type;

		@NonNull
		private final String msg;

		public Req(int id, @NonNull BoltNotif.BRemoteNotifEvent type, @NonNull String msg) {
			this.id = id;
			this.type = type;
			this.msg = msg;
		}

		public int getId() {
			return id;
		}

		@NonNull
		public String getMsg() {
			return msg;
		}

		@NonNull
		public BoltNotif.BRemoteNotifEvent getType() {
			return type;
		}

		@Override
		public String toString() {
			return "BNotifEventPacket.Req [id=" + id + ", type=" + type + ", msg=" + msg + "]";
		}

	}

	/**
	 * Unlike Req, this is a BNotifPacket tagged with type BNotifEventPacket.
	 */
	public static class Rsp extends BNotifPacket {

		private final int eventId;

		private final int sequence;

		@NonNull
		private final BoltNotif.BNotifEventResult result;

		/**
		 * The constructor is package-private, so outside this package decodeRsp is the way to
		 * build one.
		 */
		Rsp(int eventId, int sequence, @NonNull BoltNotif.BNotifEventResult result) {
			super(Packet.Type.BNotifEventPacket);
			this.eventId = eventId;
			this.sequence = sequence;
			this.result = result;
		}

		public int getEventId() {
			return eventId;
		}

		@NonNull
		public BoltNotif.BNotifEventResult getResult() {
			return result;
		}

		public int getSequence() {
			return sequence;
		}

		@Override
		public String toString() {
			return "BNotifEventPacket.Rsp [id=" + eventId + ", sequence=" + sequence + ", result=" + result + "]";
		}
	}

}
