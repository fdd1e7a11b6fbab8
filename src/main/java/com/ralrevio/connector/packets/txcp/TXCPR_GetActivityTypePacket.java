/*
 * Handles the request and response for reading which activity type is configured on the device.
 * encodeReq returns the single command byte 0x0B. decodeRsp reads one activity type code and wraps
 * it together with the response code. Instances come only from decodeRsp, which returns null when
 * the code matches no ActivityType.
 */
package com.ralrevio.connector.packets.txcp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityType;

/**
 * Retrieve the configured activity type.
 */
public class TXCPR_GetActivityTypePacket extends TXCPR_Packet {

	/**
	 * Logger used to report activity type codes that match no ActivityType.
	 */
	@NonNull
	private static final Logger L = new Logger("TXCPR_GetActivityTypePacket");

	// ********************************************************************************
	//
	// DATA
	//
	// ********************************************************************************

	@NonNull
	private final ActivityType activityType;

	// ********************************************************************************
	//
	// CONSTRUCTORS
	//
	// ********************************************************************************

	private TXCPR_GetActivityTypePacket(@NonNull TXCP_RspCode response, @NonNull ActivityType activityType) {
		super(Type.TXCPR_GetActivityTypePacket, response);
		this.activityType = activityType;
	}

	// ********************************************************************************
	//
	// ACCESSORS
	//
	// ********************************************************************************

	@NonNull
	public ActivityType getActivityType() {
		return activityType;
	}

	// ********************************************************************************
	//
	// OVERRIDES
	//
	// ********************************************************************************

	@Override
	public String toString() {
		return "TXCPR_GetActivityTypePacket [" + activityType + " " + getRspCode() + "]";
	}

	// ********************************************************************************
	//
	// DECODERS
	//
	// ********************************************************************************

	@Nullable
	public static TXCPR_GetActivityTypePacket decodeRsp(@NonNull TXCP_RspCode response, @NonNull Decoder decoder) {
		// The type code is read whatever the response code, so even a failure response must carry
		// this byte.
		final int activityTypeCode = decoder.uint8();
		final ActivityType activityType = ActivityType.fromCode(activityTypeCode);
		// Returns null instead of throwing, leaving the caller to decide how to proceed; the
		// invalid code is logged so it can be diagnosed.
		if (activityType == null) {
			L.e("decodeRsp invalid activityTypeCode", activityTypeCode);
			return null;
		}

		return new TXCPR_GetActivityTypePacket(response, activityType);
	}

	// ********************************************************************************
	//
	// ENCODERS
	//
	// ********************************************************************************

	public static byte encodeReq() {
		// The whole request is this one command byte, with no parameters.
		return 0x0B;
	}

}
