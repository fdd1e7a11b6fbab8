package com.ralrevio.connector.packets.txcp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.ToString;

/**
 * One part of a summaries list transfer: the 8-bit sequence number, then the part's bytes. A part
 * without bytes marks the end of the transfer.
 */
public class TXCPE_SummariesPartPacket extends TXCPE_Packet {

	private final int mSequenceNumber;

	@Nullable
	private final byte[] mData;

	public TXCPE_SummariesPartPacket(@NonNull Decoder decoder) {
		super(Type.TXCPE_SummariesPartPacket);
		mSequenceNumber = decoder.uint8();
		mData = decoder.remaining() > 0 ? decoder.copyRemaining() : null;
	}

	public int getSequenceNumber() {
		return mSequenceNumber;
	}

	/** Null on the last part. */
	@Nullable
	public byte[] getData() {
		return mData;
	}

	@Override
	public String toString() {
		return "TXCPE_SummariesPartPacket [seq=" + mSequenceNumber + " data=" + (mData != null ? ToString.hex(mData) : "end") + "]";
	}
}
