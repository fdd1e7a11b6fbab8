/*
 * Builds the request frame that sends an atmospheric pressure to the pedal: the pascals are first
 * packed by PPM_Packet.encodePressure, then written between fixed header and padding bytes.
 */
package com.ralrevio.connector.packets.ppm;

import com.ralrevio.common.codecs.Encoder;

public class PPM_AtmosphericPressureCodec {
	
	public static byte[] encodeReq(double pascals) {
		Encoder encoder = new Encoder();
		
		final int encoded = PPM_Packet.encodePressure(pascals);
		
		encoder.uint8(0x01);
		encoder.uint8(0xFA);
		encoder.uint8(0x11);
		encoder.uint16(encoded);
		encoder.uint8(0xFF);
		encoder.uint8(0xFF);
		encoder.uint8(0xFF);
		
		return encoder.toByteArray();
	}
}
