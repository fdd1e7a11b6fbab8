/*
 * Decodes the reply to the get-summaries request and supplies that request's single byte. A
 * successful response code makes the constructor read a format byte, then an unsigned 16-bit
 * summary count. Any other response code leaves both fields at -1 and reads nothing from the
 * decoder.
 */
package com.ralrevio.connector.packets.txcp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class TXCPR_GetSummariesPacket extends TXCPR_Packet {

	private final int format;

	private final int summaryCount;

	public TXCPR_GetSummariesPacket(@NonNull TXCP_RspCode rspCode, @NonNull Decoder decoder) {
		super(Packet.Type.TXCPR_GetSummariesPacket, rspCode);

		if (success()) {
			format = decoder.uint8();
			// The format byte must be read first because both values come from the same decoder
			// stream.
			summaryCount = decoder.uint16();
		} else {
			format = -1;
			summaryCount = -1;
		}
	}

	/**
	 * @return the summary format, or -1 if the request failed
	 */
	public int getFormat() {
		return format;
	}

	public int getSummaryCount() {
		return summaryCount;
	}

	@Override
	public String toString() {
		return "TXCPR_GetSummariesPacket [format=" + format + ", summaryCount=" + summaryCount
				+ ", getRspCode()=" + getRspCode() + "]";
	}

	/**
	 * 0x29 is the op code that TXCPR_Packet.create routes to this class's constructor.
	 */
	public static byte encodeRequest() {
		return 0x29;
	}

}
