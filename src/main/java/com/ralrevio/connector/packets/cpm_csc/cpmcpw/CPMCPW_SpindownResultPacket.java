/*
 * Decodes six raw bytes into a spindown time, a temperature and an offset. It reads each as an
 * unsigned 16-bit value from a consecutive byte pair and then scales it. The getters return the
 * stored values.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.packets.Packet;

public class CPMCPW_SpindownResultPacket extends CPMCPW_Packet {

	private final float time;
	private final float temp;
	private final int offset;

	/**
	 * The bytes array needs at least six entries, or indexing throws.
	 */
	public CPMCPW_SpindownResultPacket(byte[] bytes) {
		super(Packet.Type.CPMCPW_SpindownResultPacket);
		int timeUint = Decode.uint16(bytes[0], bytes[1]);
		int tempUint = Decode.uint16(bytes[2], bytes[3]);
		int offsetUint = Decode.uint16(bytes[4], bytes[5]);
		
		time   = (float)(timeUint / 1e3);
		// A raw 32315 gives 323.15 - 300 = 23.15.
		temp   = (float)(tempUint / 1e2) - 300;
		offset = offsetUint;
	}
	
	public int getResultOffset() {
		return offset;
	}
	
	public float getResultTemp() {
		return temp;
	}
	
	public float getResultTime() {
		return time;
	}
	
	@Override
	public String toString() {
		return "CPMCPW_SpindownResultPacket [offset=" + offset + ", temp=" + temp + ", time=" + time + "]";
	}

}
