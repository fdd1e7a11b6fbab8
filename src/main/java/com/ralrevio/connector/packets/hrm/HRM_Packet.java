/*
 * Holds one heart-rate reading in beats per minute, either given directly, with or without time
 * stamps passed to Packet, or parsed from a raw byte payload whose first byte chooses the width of
 * the value.
 */
package com.ralrevio.connector.packets.hrm;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.packets.Packet;

public class HRM_Packet extends Packet {
	
	private final int mHeartrateBpm;
	
	public HRM_Packet(int heartrateBpm) {
		super(Type.HRM_Packet);
		mHeartrateBpm = heartrateBpm;
	}
	
	public HRM_Packet(long timeMs, long upTimeMs, int heartrateBpm) {
		super(Type.HRM_Packet, timeMs, upTimeMs);
		mHeartrateBpm = heartrateBpm;
	}
	
	public HRM_Packet(@NonNull byte[] bytes) {
		super(Type.HRM_Packet);
		
		// Bit 0 of the first byte selects the width: 0x01 decodes bytes[1] and bytes[2] as one
		// 16-bit value, while 0x00 uses bytes[1] alone; the array must hold at least three or two
		// bytes for those cases, or indexing throws.
		final boolean uint16HR = (bytes[0] & 0x01) > 0;

		if (uint16HR)
			mHeartrateBpm = Decode.uint16(bytes[1], bytes[2]);
		else
			mHeartrateBpm = Decode.uint8(bytes[1]);
	}
	
	public int getHeartrate() {
		return mHeartrateBpm;
	}

	@Override
	public String toString() {
		return "HRM_Packet [" + mHeartrateBpm + "]";
	}
}
