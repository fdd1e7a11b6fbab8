/*
 * Wraps the reply to a disable-debug request, which carries only the response code that
 * successfull() checks, and gives the one-byte request.
 */
package com.ralrevio.connector.packets.firmware.response;

import android.support.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;

public class FCPR_DisableDebugPacket extends FCPR_Packet {

	public FCPR_DisableDebugPacket(@NonNull byte[] data) {
		super(Packet.Type.FCPR_DisableDebugPacket, data);
	}

	@Override
	public String toString() {
		return "FCPR_DisableDebugPacket [successfull()=" + successfull() + "]";
	}

	public static byte encodeRequest() {
		return FCP_OpCode.DISABLE_DEBUG;
	}
}
