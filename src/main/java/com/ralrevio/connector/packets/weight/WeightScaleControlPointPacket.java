/*
 * Represents a weight scale control point packet that records only its Type; nothing is read from
 * the given decoder.
 */
package com.ralrevio.connector.packets.weight;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class WeightScaleControlPointPacket extends Packet {

	public WeightScaleControlPointPacket(Decoder dec) {
		super(Type.WeightScaleControlPointPacket);
	}
	
	@Override
	public String toString() {
		return "WeightScaleControlPointPacket []";
	}
}
