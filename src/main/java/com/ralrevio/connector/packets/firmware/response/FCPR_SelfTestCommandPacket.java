package com.ralrevio.connector.packets.firmware.response;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Response to SELF_TEST_COMMAND; only its response code matters.
 */
public class FCPR_SelfTestCommandPacket extends FCPR_Packet {

	public static final byte APP_SELF_TEST_MESSAGE_ID_SET_SERIAL_AND_ANT_ID = 7;

	public FCPR_SelfTestCommandPacket(@NonNull byte[] data) {
		super(Packet.Type.FCPR_SelfTestCommandPacket, data);
	}

	@Override
	public String toString() {
		return "FCPR_SelfTestCommandPacket [successful()=" + successfull() + "]";
	}

	/**
	 * Encodes a self test command that sets the serial number and ANT id.
	 */
	public static byte[] encodeRequest(long serial, long antId) {
		// Layout is op code, message id, fixed code, serial, ANT id, trailing zero. That is 15
		// bytes, under the 20-byte packet limit.
		final Encoder e = new Encoder();
		e.uint8(FCP_OpCode.SELF_TEST_COMMAND);
		e.uint8(APP_SELF_TEST_MESSAGE_ID_SET_SERIAL_AND_ANT_ID);
		// fixed code sent ahead of the serial number and ANT id
		e.uint32(3507183966L);
		e.uint32(serial & 0xFFFFFFFF);
		e.uint32(antId & 0xFFFFFFFF);
		e.uint8(0);
		return e.toByteArray();
	}

}
