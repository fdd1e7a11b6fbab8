/*
 * Parses the device's reply to a get-bootloader-version request, and encodes that request as its
 * single op code byte.
 */
package com.ralrevio.connector.packets.firmware.response;

import android.support.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;

public class FCPR_BootloadVersionPacket extends FCPR_Packet {

	private byte command;
	private byte memory_map;
	private byte ti_bsl_api;
	private byte boot_loader;

	public FCPR_BootloadVersionPacket(@NonNull byte[] data) {
		super(Packet.Type.FCPR_BootloadVersionPacket, data);

		// Needs at least six bytes and a SUCCESS code, otherwise all four fields stay zero. Bytes
		// 2 to 5 hold ti_bsl_api, memory_map, command and boot_loader, in that order.
		if (successfull() && data.length > 5) {
			ti_bsl_api = data[2];
			memory_map = data[3];
			command = data[4];
			boot_loader = data[5];
		} else {
			command = 0;
			memory_map = 0;
			ti_bsl_api = 0;
			boot_loader = 0;
		}
	}

	@Override
	public String toString() {
		return "FCPR_BootloadVersionPacket [ti_bsl_api=" + ti_bsl_api + ", memory_map=" + memory_map + ", command=" + command
				+ ", boot_loader=" + boot_loader + ", getRspCode()=" + getRspCode() + "]";
	}

	public static byte encodeRequest() {
		return FCP_OpCode.GET_BOOTLOAD_VERSION;
	}
}
