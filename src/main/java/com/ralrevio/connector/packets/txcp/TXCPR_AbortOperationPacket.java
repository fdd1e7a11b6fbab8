/*
 * Represents the device's response to the abort request, and builds that request as the single
 * command byte 0xFC. The response carries only the response code held by the base class; the
 * Decoder argument is not read.
 */
package com.ralrevio.connector.packets.txcp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;

/**
 * Abort previous TXCP get* command.
 */
public class TXCPR_AbortOperationPacket extends TXCPR_Packet {

	/**
	 * Protected, so only this package or a subclass can create it from a decoded response.
	 */
	protected TXCPR_AbortOperationPacket(@NonNull TXCP_RspCode response, @NonNull Decoder decoder) {
		super(Type.TXCPR_AbortOperationPacket, response);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("TXCPR_AbortOperationPacket");
		sb.append(" [");
		sb.append("getRspCode()=").append(getRspCode());
		sb.append(']');
		return sb.toString();
	}

	public static byte encodeRequest() {
		return (byte) 0xFC;
	}

}
