/*
 * Decodes the device's report of how many image bytes it has received, and encodes the query for
 * it as a single op code byte.
 */
package com.ralrevio.connector.packets.dfu4.response;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dfu4.DFU4CP_Packet;

public class DFU4CPR_ReportReceivedSizePacket extends DFU4CPR_Packet {

	private final long mReportedImageSize;

	public DFU4CPR_ReportReceivedSizePacket(@NonNull byte[] data) {
		super(Packet.Type.DFU4CPR_ReportReceivedSizePacket, data);
		// Read only on SUCCESS with four parameter bytes; otherwise -1 marks it unavailable.
		if (successfull() && data.length >= DFU4CP_RESPONSE_PARAMS_OFFSET + 4) {
			// This needs six bytes in all: the answered op code, the response code and four size
			// bytes. A 32-bit unsigned value fits a long without going negative, so it never
			// equals -1.
			mReportedImageSize = Decode.uint32(data[DFU4CP_RESPONSE_PARAMS_OFFSET], data[DFU4CP_RESPONSE_PARAMS_OFFSET + 1],
					data[DFU4CP_RESPONSE_PARAMS_OFFSET + 2], data[DFU4CP_RESPONSE_PARAMS_OFFSET + 3]);
		} else {
			mReportedImageSize = -1;
		}
	}

	public long getReportedImageSize() {
		return mReportedImageSize;
	}

	@Override
	public String toString() {
		return "DFU4CPR_ReportReceivedSizePacket [mReportedImageSize=" + mReportedImageSize + ", getRspCode()=" + getRspCode() + "]";
	}

	public static byte encodeRequest() {
		return DFU4CP_Packet.DFU4CP_OpCode.REPORT_RECEIVED_SIZE.getCode();
	}
}
