/*
 * Decodes the event reporting that an activity has started: a one-byte format code followed by a
 * summary whose layout depends on that format. A summary that fails to decode raises
 * PacketDecodingError, so getSummary never returns null.
 */
package com.ralrevio.connector.packets.txcp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;

public class TXCPE_ActivityStartedPacket extends TXCPE_Packet {

	private final int mFormat;

	@NonNull
	private final TXCP_Summary mSummary;

	public TXCPE_ActivityStartedPacket(@NonNull Decoder decoder)
			throws PacketDecodingError {
		super(Type.TXCPE_ActivityStartedPacket);

		// The format must be read before the summary, because decodeCurrentSessionInfo uses it to
		// interpret the remaining bytes.
		mFormat = decoder.uint8();

		TXCP_Summary summary = TXCP_Summary.decodeCurrentSessionInfo(mFormat, decoder);
		if (summary == null) {
			throw new PacketDecodingError("Invalid TXCP_Summary");
		} else {
			mSummary = summary;
		}
	}

	public int getFormat() {
		return mFormat;
	}

	@NonNull
	public TXCP_Summary getSummary() {
		return mSummary;
	}

	@Override
	public String toString() {
		return "TXCPE_ActivityStartedPacket [format=" + mFormat + ", summary=" + mSummary + "]";
	}

}
