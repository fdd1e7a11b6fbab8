/*
 * Builds the fixed request frame that asks the pedal for its firmware version; it takes no input
 * and always returns the same bytes.
 */
package com.ralrevio.connector.packets.ppm;

import com.ralrevio.common.codecs.Encoder;

public class PPM_FirmwareVersionCodec {
	
	public static byte[] encodeReq() {
		Encoder encoder = new Encoder();
		
		encoder.uint8(0x01);
		encoder.uint8(0x8A);
		encoder.uint8(0x02);
		encoder.uint8(0xFF);
		encoder.uint8(0xFF);
		encoder.uint8(0xFF);
		encoder.uint8(0xFF);
		encoder.uint8(0xFF);
		
		return encoder.toByteArray();
	}
}
