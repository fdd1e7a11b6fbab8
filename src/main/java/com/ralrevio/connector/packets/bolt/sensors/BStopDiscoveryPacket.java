/*
 * Handles the stop-discovery exchange, which carries no payload in either direction. The request
 * and the response are each only the op code byte, so decoding reads nothing and yields an empty
 * Rsp.
 */
package com.ralrevio.connector.packets.bolt.sensors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public abstract class BStopDiscoveryPacket extends BSensorPacket {

	@NonNull
	private static final Logger L = new Logger("StopDiscoveryPacket");
	
	protected BStopDiscoveryPacket() {
		super(Packet.Type.BStopDiscoveryPacket);
	}
	
	/**
	 * The decoder is never read; the try block only guards construction of the empty Rsp.
	 */
	@Nullable
	public static BStopDiscoveryPacket.Rsp decodeRsp(@NonNull Decoder decoder) {
		try {
			return new BStopDiscoveryPacket.Rsp();
		} catch (Exception e) {
			L.e("decodeReq Exception", e);
			e.printStackTrace();
			return null;
		}
	}
	
	public static byte encodeReq() {
		return OpCode.STOP_DISCOVERY.getCode();
	}
	
	@NonNull
	public static byte[] encodeRsp() {
		return new byte[] {OpCode.STOP_DISCOVERY.getCode()};
	}
	
	public static class Rsp extends BStopDiscoveryPacket {
		
		@Override
		public String toString() {
			return "StopDiscoveryPacket.Rsp []";
		}
	}
}
