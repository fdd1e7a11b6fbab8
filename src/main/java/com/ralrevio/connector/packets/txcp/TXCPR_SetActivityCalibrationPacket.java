/*
 * Encodes one chunk of calibration data for an activity type and decodes the device's reply to it.
 * encodeReq writes op code 0x16, the activity type code, a part number and 1 to 15 data bytes.
 * decodeRsp reads an activity type code and then a part byte from the reply, and returns null if
 * the type is unknown.
 */
package com.ralrevio.connector.packets.txcp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.packets.Packet;

/**
 * Packet used to perform a calibration of the defined activity object.
 */
public class TXCPR_SetActivityCalibrationPacket extends TXCPR_Packet {
	private static final Logger L = new Logger("TXCPR_SetActivityCalibrationPacket");

	private final ActivityType activityType;

	private final int part;

	private TXCPR_SetActivityCalibrationPacket(@NonNull TXCP_RspCode rspCode,
			@NonNull ActivityType activityType, int part) {
		super(Packet.Type.TXCPR_SetActivityCalibrationPacket, rspCode);
		this.activityType = activityType;
		this.part = part;
	}

	public @NonNull ActivityType getActivityType() {
		return activityType;
	}

	public int getPart() {
		return part;
	}

	@Override
	public String toString() {
		return "TXCPR_SetActivityCalibrationPacket [" + activityType + " " + part + " "
				+ getRspCode() + "]";
	}

	public static @Nullable TXCPR_SetActivityCalibrationPacket decodeRsp(
			@NonNull TXCP_RspCode rspCode, @NonNull Decoder decoder) {
		// Both payload bytes are read whatever the response code, so failure replies must carry
		// them too.
		final int activityTypeCode = decoder.uint8();
		final ActivityType activityType = ActivityType.fromCode(activityTypeCode);
		if (activityType == null) {
			L.e("decodeRsp invalid activityTypeCode", activityTypeCode);
			return null;
		}

		// This byte is read only after the type check passes; on an invalid type it stays unread.
		final int part = decoder.uint8();

		return new TXCPR_SetActivityCalibrationPacket(rspCode, activityType, part);
	}

	public static @Nullable byte[] encodeReq(@NonNull ActivityType activityType, int part,
			@NonNull byte[] data) {
		// A 15-byte array gives an 18-byte request: op code, type, part and data. An empty array
		// or one longer than 15 bytes throws IllegalArgumentException before any encoding starts.
		if ((data.length < 1) || (data.length > 15)) {
			throw new IllegalArgumentException(
					"TXCPR_SetActivityCalibrationPacket.encodeRequest() data must be between 1-15 bytes long (inclusive)");
		}

		Encoder encoder = new Encoder();
		// 0x16 is the op code that create routes back to decodeRsp.
		encoder.uint8(0x16);
		encoder.uint8(activityType.getCode());
		encoder.uint8(part);
		encoder.bytes(data);

		return encoder.toByteArray();
	}
}
