/*
 * Decodes the device's answer to a capability query into one 16-bit value, and builds the matching
 * request from the opcode and a 16-bit passcode. The response constructor takes a response code
 * its caller has already parsed and a Decoder positioned at the payload.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/** Response to a READ_DEVICE_CAPABILITIES command: the capability bits. */
public class CPMCPWR_ReadDeviceCapabilitiesPacket extends CPMCPWR_Packet {

	private final int deviceCapabilities;

	public CPMCPWR_ReadDeviceCapabilitiesPacket(CPMCPWR_RspCode rspCode, Decoder decoder) {
		super(Packet.Type.CPMCPWR_ReadDeviceCapabilitiesPacket, rspCode);
		// A 16-bit field; Integer.MIN_VALUE marks it absent.
		deviceCapabilities = decoder.remaining() >= 2 ? decoder.uint16() : Integer.MIN_VALUE;
	}

	public int getDeviceCapabilities() {
		return deviceCapabilities;
	}

	@Override
	public String toString() {
		return "CPMCPWR_ReadDeviceCapabilitiesPacket [" + getRspCode() + " capabilities=" + deviceCapabilities + "]";
	}

	@NonNull
	public static byte[] encodeRequest(int passcode) {
		// The passcode goes low byte first, and only its low 16 bits are kept: 0x1234 becomes
		// 0x34, 0x12.
		return new byte[] { CPMCPW_OpCode.READ_DEVICE_CAPABILITIES.getCode(), (byte) passcode, (byte) (passcode >> 8) };
	}
}
