/*
 * Builds and parses the start-discovery exchange with the device. A request is only the op code
 * byte. A response adds one discovery result code for each radio network, BTLE first and then ANT.
 * encodeRsp writes the op code itself, but decodeRsp begins reading at the BTLE code, so the
 * caller must consume the op code byte before handing over the decoder.
 */
package com.ralrevio.connector.packets.bolt.sensors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.connector.packets.Packet;

public abstract class BStartDiscoveryPacket extends BSensorPacket {

	@NonNull
	private static final Logger L = new Logger("BStartDiscoveryPacket");
	
	protected BStartDiscoveryPacket() {
		super(Packet.Type.BStartDiscoveryPacket);
	}
	
	/**
	 * Returns null when either byte is not a known result code, or when any exception is thrown
	 * while reading. The BTLE code is checked before the ANT code is read.
	 */
	@Nullable
	public static BStartDiscoveryPacket.Rsp decodeRsp(@NonNull Decoder decoder) {
		try {
			final int _btleResultCode = decoder.uint8();
			final DiscoveryResult.DiscoveryResultCode btleResultCode = DiscoveryResult.DiscoveryResultCode.fromCode(_btleResultCode);
			if (btleResultCode == null) {
				L.e("decodeRsp invalid btleResultCode", _btleResultCode);
				return null;
			}
			
			final int _antResultCode = decoder.uint8();
			final DiscoveryResult.DiscoveryResultCode antResultCode = DiscoveryResult.DiscoveryResultCode.fromCode(_antResultCode);
			if (antResultCode == null) {
				L.e("decodeRsp invalid antResultCode", _antResultCode);
				return null;
			}
			
			final DiscoveryResult discoveryResult = new DiscoveryResult(btleResultCode, antResultCode);
			
			return new BStartDiscoveryPacket.Rsp(discoveryResult);
		} catch (Exception e) {
			L.e("decodeRsp Exception", e);
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * The request has no payload, so it is returned as a single byte rather than an array.
	 */
	public static byte encodeReq() {
		return OpCode.START_DISCOVERY.getCode();
	}
	
	/**
	 * Produces three bytes: op code, then BTLE, then ANT. After the op code, this is the same
	 * order decodeRsp reads.
	 */
	@NonNull
	public static byte[] encodeRsp(@NonNull DiscoveryResult discoveryResult) {
		final Encoder encoder = new Encoder();
		encoder.uint8(OpCode.START_DISCOVERY.getCode());
		encoder.uint8(discoveryResult.getResult(HardwareConnectorTypes.NetworkType.BTLE).getCode());
		encoder.uint8(discoveryResult.getResult(HardwareConnectorTypes.NetworkType.ANT).getCode());
		return encoder.toByteArray();
	}
	
	public static class Rsp extends BStartDiscoveryPacket {
		
		@NonNull
		private final DiscoveryResult result;

		public Rsp(@NonNull DiscoveryResult result) {
			this.result = result;
		}
		
		@NonNull
		public DiscoveryResult getResult() {
			return result;
		}
		
		@Override
		public String toString() {
			return "BStartDiscoveryPacket.Rsp [result=" + result + "]";
		}
	}


}
