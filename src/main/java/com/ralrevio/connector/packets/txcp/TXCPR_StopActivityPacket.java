/*
 * Decodes the reply to the stop-activity request, whose request is the single byte 0x20. On
 * success it reads a format byte and, if bytes remain, decodes a session summary in that format. A
 * null result from TXCP_Summary becomes a PacketDecodingError, which create passes on to its
 * caller. On failure, format is -1, summary is null, and nothing is read.
 */
package com.ralrevio.connector.packets.txcp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Response packet after raising the stop activity request.
 */
public class TXCPR_StopActivityPacket extends TXCPR_Packet {

	private final int format;

	private final @Nullable TXCP_Summary summary;

	public TXCPR_StopActivityPacket(@NonNull TXCP_RspCode rspCode, @NonNull Decoder decoder)
			throws Packet.PacketDecodingError {
		super(Packet.Type.TXCPR_StopActivityPacket, rspCode);

		if (success()) {
			format = decoder.uint8();
			// An empty remainder is accepted: a successful reply may hold only the format byte,
			// which leaves summary null.
			if (decoder.remaining() > 0) {
				summary = TXCP_Summary.decodeSessionSummaryInfo(format, decoder);
				if (summary == null) {
					throw new Packet.PacketDecodingError("decodeSessionSummaryInfo FAILED");
				}
			} else {
				summary = null;
			}
		} else {
			format = -1;
			summary = null;
		}
	}

	public int getFormat() {
		return format;
	}

	/**
	 * @return null if the response carries no summary.
	 */
	public @Nullable TXCP_Summary getSummary() {
		return summary;
	}

	public static byte encodeRequest() {
		return 0x20;
	}

	@Override
	public String toString() {
		return "TXCPR_StopActivityPacket [format=" + format + ", summary=" + summary
				+ ", getRspCode()=" + getRspCode() + "]";
	}
}
