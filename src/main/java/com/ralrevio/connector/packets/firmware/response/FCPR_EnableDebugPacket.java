/*
 * Wraps the reply to an enable-debug request, which carries only the response code that
 * successfull() checks, and gives the one-byte request.
 */
package com.ralrevio.connector.packets.firmware.response;

import android.support.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;

public class FCPR_EnableDebugPacket extends FCPR_Packet {

	public FCPR_EnableDebugPacket(@NonNull byte[] data) {
		super(Packet.Type.FCPR_EnableDebugPacket, data);
	}

	@Override
	public String toString() {
		return "FCPR_EnableDebugPacket [successfull()=" + successfull() + "]";
	}

	public static byte encodeRequest() {
		return FCP_OpCode.ENABLE_DEBUG;
	}
}
