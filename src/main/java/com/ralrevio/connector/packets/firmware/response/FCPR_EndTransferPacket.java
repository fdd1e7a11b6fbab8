/*
 * Represents the device's answer to END_TRANSFER at the close of an image transfer. The raw bytes
 * go to FCPR_Packet, and toString shows only successfull().
 */
package com.ralrevio.connector.packets.firmware.response;

import android.support.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;

/**
 * Response to END_TRANSFER, sent once the whole image has been received.
 */
public class FCPR_EndTransferPacket extends FCPR_Packet {

	public FCPR_EndTransferPacket(@NonNull byte[] data) {
		super(Packet.Type.FCPR_EndTransferPacket, data);
	}

	@Override
	public String toString() {
		return "FCPR_EndTransferPacket [successfull()=" + successfull() + "]";
	}
}
