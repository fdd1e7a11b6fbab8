/*
 * Wraps a self test report as its raw bytes, exposed only as hex through toString.
 */
package com.ralrevio.connector.packets.firmware;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.ToString;
import com.ralrevio.connector.packets.Packet;

/**
 * Self test information the device sends after a SELF_TEST_COMMAND; kept raw for the logs.
 */
public class FCP_SelfTestInfoPacket extends FCP_Packet {

	@NonNull
	private final byte[] data;

	public FCP_SelfTestInfoPacket(@NonNull byte[] data) {
		super(Packet.Type.FCP_SelfTestInfoPacket);
		// The array is stored as passed, not copied, so changes the caller makes afterwards appear
		// in toString.
		this.data = data;
	}

	@Override
	public String toString() {
		return "FCP_SelfTestInfoPacket [" + ToString.hex(data) + "]";
	}
}
