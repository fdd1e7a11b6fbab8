/*
 * Routes incoming share bytes by their first byte, in the same way as the notification base. A
 * static lookup filled at enum load maps each byte to an OpCode and rejects duplicate codes.
 * create consumes the opcode and hands the rest of the decoder to the decoder for that operation:
 * rider name, rider location, auth data, delete share site or auth status. An unrecognized byte or
 * the unknown-op-code answer is logged and gives null. A decoder may also return its own result,
 * so callers must handle null.
 */
package com.ralrevio.connector.packets.bolt.share;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.BPacket;

/**
 * Base for the share packets. create() reads the leading opcode byte and passes the rest of the
 * decoder to the matching decoder.
 */
public abstract class BSharePacket extends BPacket {

	@NonNull
	private final static Logger L = new Logger("BSharePacket");

	public static enum OpCode {
		RIDER_NAME(0x01),
		RIDER_LOC(0x02),
		AUTH_DATA(0x03),
		DELETE_SHARE_SITE(0x04),
		GET_AUTH_STATUS(0x05),
		UNKNOWN_OP_CODE(0x06);

		@NonNull
		private static SparseArray<OpCode> CODE_LOOKUP = new SparseArray<OpCode>();

		static {
			// A repeated code throws while the enum initializes, so any use of OpCode fails at
			// once.
			for (OpCode opCode : OpCode.values()) {
				if (CODE_LOOKUP.indexOfKey(opCode.code) >= 0) {
					throw new AssertionError("Non unique code");
				} else {
					CODE_LOOKUP.put(opCode.code, opCode);
				}
			}
		}

		private final byte code;

		OpCode(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

		@Nullable
		public static OpCode fromCode(int code) {
			return CODE_LOOKUP.get(code);
		}
	}

	public BSharePacket(@NonNull Type type) {
		super(type);
	}

	@Nullable
	public static Packet create(@NonNull Decoder decoder) {
		// Reads the opcode as unsigned, 0 to 255; after this the decoder points at the payload
		// each decoder expects.
		int rawOpCode = decoder.uint8();
		OpCode opCode = OpCode.fromCode(rawOpCode);
		if (opCode == null) {
			L.e("create unrecognized opcode", rawOpCode);
			return null;
		}
		switch (opCode) {
			case RIDER_NAME:
				return BSetRiderNamePacket.decodeReqRsp(decoder);
			case RIDER_LOC:
				return BSetRiderLocationPacket.decodeReqRsp(decoder);
			case AUTH_DATA:
				// Auth data and auth status are decoded as responses only; name, location and
				// delete use a request-or-response decoder.
				return BShareAuthDataCodec.decodeRsp(decoder);
			case DELETE_SHARE_SITE:
				return BDeleteShareSitePacket.decodeReqRsp(decoder);
			case GET_AUTH_STATUS:
				return BGetShareSiteAuthStatusPacket.decodeRsp(decoder);
			case UNKNOWN_OP_CODE:
				// Logs a following byte if any, else -1.
				L.e("create UNKNOWN_OP_CODE received", decoder.remaining() > 0 ? decoder.uint8() : -1);
				return null;
			default:
				L.e("create unexpected opcode received", opCode);
				return null;
		}
	}
}
