/*
 * Represents the device's answer to an ENABLE_JTAG request. The raw bytes go to FCPR_Packet, which
 * supplies successfull(), and toString shows only that result.
 */
package com.ralrevio.connector.packets.firmware.response;

import android.support.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;

/**
 * Response to ENABLE_JTAG; only its response code matters.
 */
public class FCPR_EnableJTAGPacket extends FCPR_Packet {

	public FCPR_EnableJTAGPacket(@NonNull byte[] data) {
		super(Packet.Type.FCPR_EnableJTAGPacket, data);
	}

	@Override
	public String toString() {
		return "FCPR_EnableJTAGPacket [successfull()=" + successfull() + "]";
	}
}
