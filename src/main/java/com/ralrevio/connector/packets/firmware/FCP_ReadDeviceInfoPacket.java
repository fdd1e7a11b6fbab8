/*
 * Wraps an unsolicited device info message as its raw bytes, which are shown only as hex in
 * toString.
 */
package com.ralrevio.connector.packets.firmware;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.ToString;
import com.ralrevio.connector.packets.Packet;

/**
 * Device info the device sends on its own (not as a response); kept raw for the logs.
 */
public class FCP_ReadDeviceInfoPacket extends FCP_Packet {

	@NonNull
	private final byte[] data;

	public FCP_ReadDeviceInfoPacket(@NonNull byte[] data) {
		super(Packet.Type.FCP_ReadDeviceInfoPacket);
		// The caller's array is kept, not a copy, so later changes to it appear in toString.
		this.data = data;
	}

	@Override
	public String toString() {
		return "FCP_ReadDeviceInfoPacket [" + ToString.hex(data) + "]";
	}
}
