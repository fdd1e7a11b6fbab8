/*
 * Marks a transfer part as a memory dump part; all the parsing happens in TXCPE_PartPacket's
 * constructor.
 */
package com.ralrevio.connector.packets.txcp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;

/**
 * One part of a memory dump transfer (see TXCPE_PartPacket).
 */
public class TXCPE_DumpPartPacket extends TXCPE_PartPacket {

	public TXCPE_DumpPartPacket(@NonNull Decoder decoder) {
		super(Type.TXCPE_DumpPartPacket, decoder);
	}
}
