/*
 * Encodes and decodes the Wi-Fi status message. A request is the WIFI_STATE opcode byte alone. A
 * response carries a flags byte plus hardware state, connection state and signal level bytes.
 * encodeRsp writes the opcode itself, while decodeRsp expects it already consumed, as
 * BWifiPacket.create does.
 */
package com.ralrevio.connector.packets.bolt.wifi;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public abstract class BWifiStatusPacket extends BWifiPacket {

	@NonNull
	private static final Logger L = new Logger("BWifiStatusPacket");

	/**
	 * Bit masks within the flags byte; decodeRsp ignores any other bits.
	 */
	private static final int FLAG_SCANNING = 1; // 0b01
	private static final int FLAG_ALLOWED = 2;  // 0b10

	private BWifiStatusPacket() {
		super(Type.BWifiStatusPacket);
	}

	public static class Rsp extends BWifiStatusPacket {

		private final boolean isAllowed;
		private final int connState;
		private final int hwState;
		private final boolean isScanning;
		private final int level;

		public Rsp(boolean isAllowed, int hwState, int connectionState, boolean isScanning, int level) {
			this.isAllowed = isAllowed;
			this.hwState = hwState;
			this.connState = connectionState;
			this.isScanning = isScanning;
			this.level = level;
		}

		public @NonNull byte[] encodeRsp() {
			// Example: scanning and allowed gives 0b01 | 0b10 = 3, and neither gives 0.
			int flags = isScanning ? FLAG_SCANNING : 0;
			if (isAllowed) {
				flags |= FLAG_ALLOWED;
			}
			Encoder encoder = new Encoder();
			// Field order after the opcode must match decodeRsp: flags, hw, conn, level.
			encoder.uint8(OpCode.WIFI_STATE.getCode());
			encoder.uint8(flags);
			encoder.uint8(hwState);
			encoder.uint8(connState);
			encoder.uint8(level);
			return encoder.toByteArray();
		}

		public int getConnectionState() {
			return connState;
		}

		public int getState() {
			return hwState;
		}

		public boolean isScanning() {
			return isScanning;
		}

		public int signalLevel() {
			return level;
		}

		@Override
		public String toString() {
			return "BWifiStatusPacket.Rsp [allowed=" + isAllowed + " connState=" + connState + " hwState=" + hwState + " scanning=" + isScanning + " level=" + level + "]";
		}

		public boolean isAllowed() {
			return isAllowed;
		}
	}

	/**
	 * The request has no payload, only this one opcode byte.
	 */
	public static byte encodeReq() {
		return (byte) OpCode.WIFI_STATE.getCode();
	}

	@Nullable
	public static BWifiStatusPacket decodeRsp(@NonNull Decoder decoder) {
		try {
			int flags = decoder.uint8();
			int hw = decoder.uint8();
			final int conn = decoder.uint8();
			final int level = decoder.uint8();
			// Example: flags 2 decodes as allowed true and scanning false; any exception while
			// reading is logged and turned into null.
			return new Rsp((flags & FLAG_ALLOWED) > 0, hw, conn, (flags & FLAG_SCANNING) > 0, level);
		} catch (Exception e) {
			L.e("decode Exception", e);
			e.printStackTrace();
			return null;
		}
	}
}
