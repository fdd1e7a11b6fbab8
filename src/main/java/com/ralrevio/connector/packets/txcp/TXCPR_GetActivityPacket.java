/*
 * Handles the request and response for downloading one stored activity, identified by its start
 * time. encodeRequest builds a five-byte request: the command byte 0x2A, then the 32-bit start
 * time least significant byte first. The response constructor reads the start time back and, only
 * on success, the format and size of the activity data. On failure, format and size are set to -1,
 * so callers should check success() before using them.
 */
package com.ralrevio.connector.packets.txcp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.connector.capabilities.ActivityDownload;

/**
 * Get the specified session.
 */
public class TXCPR_GetActivityPacket extends TXCPR_Packet {

	// ********************************************************************************
	//
	// DATA
	//
	// ********************************************************************************

	@NonNull
	private final TimeInstant startTime;

	/**
	 * Format code, read as one byte on success, or -1 after a failure response.
	 */
	private final int format;

	/**
	 * Size, read as a 32-bit value on success, or -1 after a failure response.
	 */
	private final long size;

	// ********************************************************************************
	//
	// CONSTRUCTORS
	//
	// ********************************************************************************

	public TXCPR_GetActivityPacket(@NonNull TXCP_RspCode response, @NonNull Decoder decoder) {
		super(Type.TXCPR_GetActivityPacket, response);
		// The start time is read before the success check, so it is present in failure responses
		// as well.
		startTime = TimeInstant.fromSecondsSinceRef(decoder.uint32());
		if (success()) {
			format = decoder.uint8();
			size = decoder.uint32();
		} else {
			format = -1;
			size = -1;
		}
	}

	// ********************************************************************************
	//
	// ACCESSORS
	//
	// ********************************************************************************

	public int getFormat() {
		return format;
	}

	public long getSize() {
		return size;
	}

	@NonNull
	public TimeInstant getStartTime() {
		return startTime;
	}

	// ********************************************************************************
	//
	// OVERRIDES
	//
	// ********************************************************************************

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("TXCPR_GetActivityPacket");
		sb.append(" [");
		sb.append("startTime=").append(startTime);
		sb.append(", format=").append(format);
		sb.append(", size=").append(size);
		sb.append(", ").append("getRspCode()=").append(getRspCode());
		sb.append(']');
		return sb.toString();
	}

	// ********************************************************************************
	//
	// ENCODERS
	//
	// ********************************************************************************

	@NonNull
	public static byte[] encodeRequest(@NonNull ActivityDownload.ActivitySummary activitySummary) {
		// The cast to long drops any fractional part of the seconds value.
		final long startTimeSecondsSince2000 = (long) activitySummary.getStartTime().asSecondsSinceRef();

		byte[] bytes = new byte[5];

		bytes[0] = (byte) 0x2A;

		// Bytes 1 to 4 hold the seconds least significant byte first, so 0x12345678 becomes 0x78,
		// 0x56, 0x34, 0x12. Only the low 32 bits are sent.
		bytes[1] = (byte) (startTimeSecondsSince2000 & 0xFF);
		bytes[2] = (byte) ((startTimeSecondsSince2000 >> 8) & 0xFF);
		bytes[3] = (byte) ((startTimeSecondsSince2000 >> 16) & 0xFF);
		bytes[4] = (byte) ((startTimeSecondsSince2000 >> 24) & 0xFF);

		return bytes;
	}

}
