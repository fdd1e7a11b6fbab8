/*
 * Base for transfer part events. The constructor reads the sequence number and keeps the rest of
 * the payload as the part's data, with null standing for the end marker. Subclasses only choose
 * the packet type.
 */
package com.ralrevio.connector.packets.txcp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.ToString;

/**
 * One part of a transfer: the 8-bit sequence number, then the part's bytes. A part without bytes
 * marks the end of the transfer.
 */
public abstract class TXCPE_PartPacket extends TXCPE_Packet {

	private final int mSequenceNumber;

	@Nullable
	private final byte[] mData;

	protected TXCPE_PartPacket(@NonNull Type type, @NonNull Decoder decoder) {
		super(type);
		// Read as an unsigned byte, so it ranges from 0 to 255.
		mSequenceNumber = decoder.uint8();
		// An empty rest gives null rather than an empty array, and getData and toString both treat
		// null as the end of the transfer.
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
		return getType() + " [seq=" + mSequenceNumber + " data=" + (mData != null ? ToString.hex(mData) : "end") + "]";
	}
}
