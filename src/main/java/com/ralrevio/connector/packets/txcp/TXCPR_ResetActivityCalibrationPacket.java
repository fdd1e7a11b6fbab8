/*
 * Builds the request that resets calibration for one activity type, and decodes the device's reply
 * carrying an activity type. encodeReq writes two bytes: op code 0x17, then the type code.
 * decodeRsp runs after TXCPR_Packet.create has already consumed the op code and response code. It
 * reads one more byte and maps it to an ActivityType.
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
 * Packet used to reset the calibration of the defined activity object.
 */
public class TXCPR_ResetActivityCalibrationPacket extends TXCPR_Packet {
	private static final Logger L = new Logger("TXCPR_ResetActivityCalibrationPacket");

	/**
	 * Comes from the response payload, not from the request that was sent.
	 */
	private final ActivityType activityType;

	private TXCPR_ResetActivityCalibrationPacket(@NonNull TXCP_RspCode rspCode,
			@NonNull ActivityType activityType) {
		super(Packet.Type.TXCPR_ResetActivityCalibrationPacket, rspCode);
		this.activityType = activityType;
	}

	public @NonNull ActivityType getActivityType() {
		return activityType;
	}

	@Override
	public String toString() {
		return "TXCPR_ResetActivityCalibrationPacket [" + activityType + " " + getRspCode() + "]";
	}

	public static @Nullable TXCPR_ResetActivityCalibrationPacket decodeRsp(
			@NonNull TXCP_RspCode rspCode, @NonNull Decoder decoder) {
		// This byte is read whatever the response code, so a failure reply is parsed the same way.
		final int activityTypeCode = decoder.uint8();
		final ActivityType activityType = ActivityType.fromCode(activityTypeCode);
		// An unrecognised type code yields null, which create returns to its own caller in place
		// of a packet.
		if (activityType == null) {
			L.e("decodeRsp invalid activityTypeCode", activityTypeCode);
			return null;
		}
		return new TXCPR_ResetActivityCalibrationPacket(rspCode, activityType);
	}

	public static @Nullable byte[] encodeReq(@NonNull ActivityType activityType) {
		final Encoder encoder = new Encoder();

		// 0x17 is the op code that create dispatches back to decodeRsp, so request and reply stay
		// paired.
		encoder.uint8(0x17);
		encoder.uint8(activityType.getCode());

		return encoder.toByteArray();
	}
}
