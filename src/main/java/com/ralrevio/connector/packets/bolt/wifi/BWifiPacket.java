/*
 * Reads one opcode byte from a decoder and maps it to an OpCode through a lookup built once when
 * the enum loads. It then passes the rest of the decoder to the matching packet class's decodeRsp.
 * Raw codes with no constant, both hidden-connect codes and UNKNOWN_OP_CODE are logged and give
 * null, so callers must handle a null packet. Every enum code must be distinct, or enum
 * initialization fails with an AssertionError.
 */
package com.ralrevio.connector.packets.bolt.wifi;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.BPacket;

public abstract class BWifiPacket extends BPacket {

	@NonNull
	private final static Logger L = new Logger("BWifiPacket");

	// ╔══════════════════════════════════════════════════════════════════════════════════════════════════════════════════════╗
	// ║ OP CODE ║
	// ╚══════════════════════════════════════════════════════════════════════════════════════════════════════════════════════╝

	public static enum OpCode {
		CONNECT(0x05),
		CONNECT_HIDDEN(0x0B),
		CONNECT_HIDDEN_LAST(0x0C),
		CONNECT_HIDDEN_RSP(0x0D),
		FORGET(0x06),
		START_SCAN(0x02),
		STOP_SCAN(0x03),
		WIFI_NETWORK_DATA(0x07),
		WIFI_NETWORK_NAME(0x08),
		WIFI_STATE(0x04),
		ALLOW(0x09),
		UNKNOWN_OP_CODE(0x0A);

		/**
		 * Keyed by the wire byte value and filled by the static block below.
		 */
		@NonNull
		private static SparseArray<OpCode> CODE_LOOKUP = new SparseArray<OpCode>();

		static {
			for (OpCode opCode : OpCode.values()) {
				// indexOfKey is non-negative only when the code is already present, so a new
				// constant reusing 0x05 would stop the enum from loading.
				if (CODE_LOOKUP.indexOfKey(opCode.code) >= 0) {
					throw new AssertionError("Non unique code");
				} else {
					CODE_LOOKUP.put(opCode.code, opCode);
				}
			}
		};

		private final int code;

		OpCode(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		@Nullable
		public static OpCode fromCode(int code) {
			// SparseArray.get returns null for a missing key, e.g. fromCode(0x01) gives null
			// because no constant uses 0x01.
			return CODE_LOOKUP.get(code);
		}
	}

	public BWifiPacket(@NonNull Type type) {
		super(type);
	}

	@Nullable
	public static BWifiPacket create(@NonNull Decoder decoder) {
		// The first byte selects the packet class, and the decoder is left just past it, so each
		// decodeRsp reads only its own payload.
		int rawOpCode = decoder.uint8();
		OpCode opCode = OpCode.fromCode(rawOpCode);
		if (opCode == null) {
			L.e("Unrecognized opcode", rawOpCode);
			return null;
		}
		switch (opCode) {
			case START_SCAN:
				return BStartWifiScanPacket.decodeRsp(decoder);
			case STOP_SCAN:
				return BStopWifiScanPacket.decodeRsp(decoder);
			case WIFI_NETWORK_DATA:
				return BWifiNetworkDataPacket.decodeRsp(decoder);
			case WIFI_NETWORK_NAME:
				return BWifiNetworkNamePacket.decodeRsp(decoder);
			case WIFI_STATE:
				return BWifiStatusPacket.decodeRsp(decoder);
			case CONNECT:
				return BConnectWifiCodec.decodeRsp(decoder);
			case CONNECT_HIDDEN_RSP:
				return BConnectHiddenWifiCodec.decodeRsp(decoder);
			case FORGET:
				return BForgetWifiPacket.decodeRsp(decoder);
			case ALLOW:
				return BAllowWifiPacket.decodeReqRsp(decoder);
			// Both hidden-connect codes are rejected as incoming packets; only CONNECT_HIDDEN_RSP
			// is decoded.
			case CONNECT_HIDDEN:
			case CONNECT_HIDDEN_LAST:
				L.e("create unexpected opcode received", opCode);
				return null;
			case UNKNOWN_OP_CODE:
				L.e("create UNKNOWN_OP_CODE received");
				return null;
			// Every current constant has a case, so only a newly added constant without one
			// reaches this throw.
			default:
				throw new AssertionError(opCode.name());
		}
	}

}
