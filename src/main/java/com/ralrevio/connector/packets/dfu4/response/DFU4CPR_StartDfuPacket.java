/*
 * Wraps the device's reply to a start-DFU request and exposes its response code. encodeRequest
 * builds the matching two-byte request: the START_DFU op code, then the code of the given request.
 */
package com.ralrevio.connector.packets.dfu4.response;

import android.support.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dfu4.DFU4CP_Packet;

public class DFU4CPR_StartDfuPacket extends DFU4CPR_Packet {

	public DFU4CPR_StartDfuPacket(byte[] data) {
		super(Packet.Type.DFU4CPR_StartDfuPacket, data);
	}
	
	@Override
	public String toString() {
		return "DFU4CPR_StartDfuPacket [getRspCode()=" + getRspCode() + "]";
	}

	@NonNull
	public static byte[] encodeRequest(@NonNull DFU4CP_Packet.DFU4CP_ReqCode reqCode) {
		int index = 0;
		byte[] bytes = new byte[2];
		bytes[index++] = DFU4CP_Packet.DFU4CP_OpCode.START_DFU.getCode();
		// A null reqCode fails here with a NullPointerException, despite the annotation.
		bytes[index++] = reqCode.getCode();
		return bytes;
	}

}
