/*
 * Wraps the device's reply to an init-DFU-params request and exposes its response code.
 * encodeRequest builds the matching two-byte request.
 */
package com.ralrevio.connector.packets.dfu4.response;

import android.support.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dfu4.DFU4CP_Packet;

public class DFU4CPR_InitDfuParamsPacket extends DFU4CPR_Packet {

	public DFU4CPR_InitDfuParamsPacket(byte[] data) {
		super(Packet.Type.DFU4CPR_InitDfuParamsPacket, data);
	}
	
	@Override
	public String toString() {
		return "DFU4CPR_InitDfuParamsPacket [getRspCode()=" + getRspCode() + "]";
	}

	@NonNull
	public static byte[] encodeRequest(byte imageType) {
		int index = 0;
		byte[] bytes = new byte[2];
		// The op code byte comes first and the caller's image type byte second, so the request is
		// always exactly two bytes.
		bytes[index++] = DFU4CP_Packet.DFU4CP_OpCode.INIT_DFU_PARAMS.getCode();
		bytes[index++] = imageType;
		return bytes;
	}

}
