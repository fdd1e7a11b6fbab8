/*
 * Encodes a request to switch the current activity type and decodes a reply that carries both a
 * requested and an actual type. The request is two bytes: op code 0x0c, then the type code.
 * decodeRsp reads two type bytes after the op code and response code, and returns null if either
 * is unknown. A packet therefore exists only with both types set; the class keeps them without
 * comparing them.
 */
package com.ralrevio.connector.packets.txcp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.packets.Packet;

public class TXCPR_SetActivityTypePacket extends TXCPR_Packet {
	private static final Logger L = new Logger("TXCPR_SetActivityTypePacket");

	/**
	 * Encodes a request to set the current activity type.
	 */
	public static @Nullable byte[] encodeReq(@NonNull ActivityType activityType) {
		final Encoder encoder = new Encoder();
		// 0x0c is the op code that create dispatches to decodeRsp.
		encoder.uint8(0x0c);
		encoder.uint8(activityType.getCode());
		return encoder.toByteArray();
	}

	// /////////////////////////////////////////////////////////////////////////
	// Instance
	// /////////////////////////////////////////////////////////////////////////

	private final ActivityType requestedActivityType;

	/**
	 * Decoded from its own byte in the reply, separately from requestedActivityType, so the two
	 * can hold different types.
	 */
	private final ActivityType actualActivityType;

	private TXCPR_SetActivityTypePacket(@NonNull TXCP_RspCode rspCode,
			@NonNull ActivityType requestedActivityType, @NonNull ActivityType actualActivityType) {
		super(Packet.Type.TXCPR_SetActivityTypePacket, rspCode);
		this.requestedActivityType = requestedActivityType;
		this.actualActivityType = actualActivityType;
	}

	public static @Nullable TXCPR_SetActivityTypePacket decodeRsp(
			@NonNull TXCP_RspCode rspCode, @NonNull Decoder decoder) {
		// Both type bytes are read whatever the response code, so failure replies are parsed the
		// same way as successes.
		final int requestedActivityTypeCode = decoder.uint8();
		final ActivityType requestedActivityType = ActivityType
				.fromCode(requestedActivityTypeCode);
		if (requestedActivityType == null) {
			L.e("decodeRsp invalid requestedActivityTypeCode", requestedActivityTypeCode);
			return null;
		}

		// Read only after the first type check passes; if that check fails, this byte is left in
		// the decoder.
		final int actualActivityTypeCode = decoder.uint8();
		final ActivityType actualActivityType = ActivityType.fromCode(actualActivityTypeCode);
		if (actualActivityType == null) {
			L.e("decodeRsp invalid actualActivityTypeCode", actualActivityTypeCode);
			return null;
		}

		return new TXCPR_SetActivityTypePacket(rspCode, requestedActivityType, actualActivityType);
	}

	public @NonNull ActivityType getRequestedActivityType() {
		return requestedActivityType;
	}

	public @NonNull ActivityType getActualActivityType() {
		return actualActivityType;
	}

	@Override
	public String toString() {
		return "TXCPR_SetActivityTypePacket [req=" + requestedActivityType + " act="
				+ actualActivityType + " " + getRspCode() + "]";
	}

}
