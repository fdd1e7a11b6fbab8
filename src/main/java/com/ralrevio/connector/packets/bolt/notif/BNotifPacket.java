/*
 * Routes incoming notification bytes by their first byte. OpCode maps each byte value to a
 * constant through a static lookup that is filled and checked for duplicate codes when the enum
 * loads. create reads the opcode and hands the rest of the decoder to BNotifEventCodec for
 * notification events. For the ANCS and unknown-op-code answers it logs an optional status byte
 * and returns null. Unrecognized bytes also give null, so callers must handle null.
 */
package com.ralrevio.connector.packets.bolt.notif;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.BPacket;

/**
 * Base for the notification packets. create() reads the leading opcode byte and passes the rest
 * of the decoder to the matching decoder.
 */
public abstract class BNotifPacket extends BPacket {

	@NonNull
	private final static Logger L = new Logger("BNotifPacket");

	public static enum OpCode {
		NOTIFEVENT(0x01),
		NOTIFEVENTLAST(0x02),
		CONNECT_ANCS(0x03),
		ANCS_CONNECT_STATUS(0x04),
		UNKNOWN_OP_CODE(0x05);

		@NonNull
		private static SparseArray<OpCode> CODE_LOOKUP = new SparseArray<OpCode>();

		static {
			// A repeated code fails class initialization, so a duplicate shows up the first time
			// the enum is used.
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
			// Stored as a byte; the codes here stay below 0x80, so the int key written to the
			// lookup equals the unsigned byte read by create.
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

		@Nullable
		public static OpCode fromCode(int code) {
			// SparseArray.get returns null for a code that has no entry.
			return CODE_LOOKUP.get(code);
		}
	}

	public BNotifPacket(@NonNull Type type) {
		super(type);
	}

	/**
	 * Only the response to a notification event becomes a packet. The ANCS connect answers and
	 * the unknown-op-code answer are logged and give null.
	 */
	@Nullable
	public static Packet create(@NonNull Decoder decoder) {
		// Consumes the opcode byte, so the decoders after it start at the payload.
		int rawOpCode = decoder.uint8();
		OpCode opCode = OpCode.fromCode(rawOpCode);
		if (opCode == null) {
			L.e("create unrecognized opcode", rawOpCode);
			return null;
		}
		switch (opCode) {
			case NOTIFEVENT:
				return BNotifEventCodec.decodeRsp(decoder);
			case CONNECT_ANCS:
			case ANCS_CONNECT_STATUS:
				// Logs the status byte if one follows, else -1; the opcode is handled and no
				// packet results.
				L.i("create", opCode, decoder.remaining() > 0 ? decoder.uint8() : -1);
				return null;
			case UNKNOWN_OP_CODE:
				L.e("create UNKNOWN_OP_CODE received", decoder.remaining() > 0 ? decoder.uint8() : -1);
				return null;
			// Reached by NOTIFEVENTLAST, which has no case of its own.
			default:
				L.e("create unexpected opcode received", opCode);
				return null;
		}
	}
}
