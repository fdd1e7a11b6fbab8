/*
 * Represents the answer to GOTO_DFU_MODE. The raw bytes go to FCPR_Packet, which supplies
 * successfull(), and toString reports only whether it succeeded.
 */
package com.ralrevio.connector.packets.firmware.response;

import android.support.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;

/**
 * Response to GOTO_DFU_MODE; on success the device restarts into its bootloader.
 */
public class FCPR_GoToDfuModePacket extends FCPR_Packet {

	public FCPR_GoToDfuModePacket(@NonNull byte[] data) {
		super(Packet.Type.FCPR_GoToDfuModePacket, data);
	}

	@Override
	public String toString() {
		return "FCPR_GoToDfuModePacket [successfull()=" + successfull() + "]";
	}
}
