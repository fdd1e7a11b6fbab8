/*
 * Only sets the activity part packet type; reading the sequence number and data is left to
 * TXCPE_PartPacket.
 */
package com.ralrevio.connector.packets.txcp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;

/**
 * One part of a activity record transfer (see TXCPE_PartPacket).
 */
public class TXCPE_ActivityPartPacket extends TXCPE_PartPacket {

	public TXCPE_ActivityPartPacket(@NonNull Decoder decoder) {
		super(Type.TXCPE_ActivityPartPacket, decoder);
	}
}
