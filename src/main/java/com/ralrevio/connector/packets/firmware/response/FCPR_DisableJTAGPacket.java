/*
 * Represents the device's answer to a DISABLE_JTAG request. The raw bytes go to FCPR_Packet, which
 * supplies successfull(), and toString shows only that result.
 */
package com.ralrevio.connector.packets.firmware.response;

import android.support.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;

/**
 * Response to DISABLE_JTAG; only its response code matters.
 */
public class FCPR_DisableJTAGPacket extends FCPR_Packet {

	public FCPR_DisableJTAGPacket(@NonNull byte[] data) {
		super(Packet.Type.FCPR_DisableJTAGPacket, data);
	}

	@Override
	public String toString() {
		return "FCPR_DisableJTAGPacket [successfull()=" + successfull() + "]";
	}
}
