/*
 * Represents the device's answer to a firmware validation request, where only the response code
 * matters, and encodes that request as a single op code byte.
 */
package com.ralrevio.connector.packets.dfu4.response;

import android.support.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dfu4.DFU4CP_Packet;

public class DFU4CPR_ValidateFirmwarePacket extends DFU4CPR_Packet {

	public DFU4CPR_ValidateFirmwarePacket(@NonNull byte[] data) {
		// No parameters follow the response code.
		super(Packet.Type.DFU4CPR_ValidateFirmwarePacket, data);
	}

	@Override
	public String toString() {
		return "DFU4CPR_ValidateFirmwarePacket [getRspCode()=" + getRspCode() + "]";
	}

	/**
	 * The request is the bare op code.
	 */
	public static byte encodeRequest() {
		return DFU4CP_Packet.DFU4CP_OpCode.VALIDATE_FIRMWARE.getCode();
	}
}
