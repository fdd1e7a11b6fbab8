/*
 * Builds one part of a summaries list transfer from a decoder; the packet type it hands to
 * TXCPE_PartPacket is all that sets it apart from other parts.
 */
package com.ralrevio.connector.packets.txcp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;

/**
 * One part of a summaries list transfer (see TXCPE_PartPacket).
 */
public class TXCPE_SummariesPartPacket extends TXCPE_PartPacket {

	public TXCPE_SummariesPartPacket(@NonNull Decoder decoder) {
		super(Type.TXCPE_SummariesPartPacket, decoder);
	}
}
