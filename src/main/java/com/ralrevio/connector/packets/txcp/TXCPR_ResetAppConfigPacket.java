/*
 * Wraps the reply to the reset-application-configuration request and supplies that request's
 * single byte, 0x35. The constructor reads nothing from the decoder, so the packet carries only
 * its response code.
 */
package com.ralrevio.connector.packets.txcp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Packet used to reset to the default application configuration.
 */
public class TXCPR_ResetAppConfigPacket extends TXCPR_Packet {

	public TXCPR_ResetAppConfigPacket(@NonNull TXCP_RspCode rspCode, @NonNull Decoder decoder) {
		super(Packet.Type.TXCPR_ResetAppConfigPacket, rspCode);
	}

	public static byte encodeRequest() {
		return 0x35;
	}

	@Override
	public String toString() {
		return "TXCPR_ResetAppConfigPacket [getRspCode()=" + getRspCode() + "]";
	}

}
