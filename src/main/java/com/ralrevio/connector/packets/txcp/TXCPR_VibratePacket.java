/*
 * Builds a fixed 20-byte vibrate request and wraps the reply, which has no payload beyond the
 * response code.
 */
package com.ralrevio.connector.packets.txcp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Packet used to vibrate the device.
 */
public class TXCPR_VibratePacket extends TXCPR_Packet {

	public TXCPR_VibratePacket(@NonNull TXCP_RspCode rspCode, @NonNull Decoder decoder) {
		super(Packet.Type.TXCPR_VibratePacket, rspCode);
	}

	public static @NonNull byte[] encodeRequest(@NonNull int... onOffTimes) {
		// Slots that no value fills stay zero, so fewer times still give a 20-byte request.
		byte[] buffer = new byte[20];
		buffer[0] = 0x3d;
		try {
            // Values that do not fit in the buffer are dropped.
			for (int i = 0; i < onOffTimes.length; i++) {
				// Each value keeps only its low 8 bits, so 300 becomes 44.
				byte b = (byte) onOffTimes[i];
				// Even indices land at i + 1 and odd ones at i + 11, so times {a, b, c} put a at
				// byte 1, b at byte 12 and c at byte 3.
				if (i % 2 == 0) {
					buffer[i + 1] = b;
				} else {
					buffer[i + 11] = b;
				}
			}
		} catch (Exception e) {
		}
		return buffer;
	}

	@Override
	public String toString() {
		return "TXCPR_VibratePacket [getRspCode()=" + getRspCode() + "]";
	}

}
