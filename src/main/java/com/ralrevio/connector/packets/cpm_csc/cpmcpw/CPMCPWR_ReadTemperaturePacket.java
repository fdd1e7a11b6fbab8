/*
 * Reads the trainer's reply to a temperature query as a signed 16-bit raw value, and builds the
 * one-byte query.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/** Response to a READ_TEMPERATURE command: the signed raw temperature. */
public class CPMCPWR_ReadTemperaturePacket extends CPMCPWR_Packet {

	private final int temperature;

	public CPMCPWR_ReadTemperaturePacket(CPMCPWR_RspCode rspCode, Decoder decoder) {
		super(Packet.Type.CPMCPWR_ReadTemperaturePacket, rspCode);
		// Integer.MIN_VALUE lies outside the signed 16-bit range of -32768 to 32767, so it can
		// only mean the two bytes were missing.
		temperature = decoder.remaining() >= 2 ? decoder.sint16() : Integer.MIN_VALUE;
	}

	public int getTemperature() {
		return temperature;
	}

	@Override
	public String toString() {
		return "CPMCPWR_ReadTemperaturePacket [" + getRspCode() + " temperature=" + temperature + "]";
	}

	@NonNull
	public static byte[] encodeRequest() {
		return new byte[] { CPMCPW_OpCode.READ_TEMPERATURE.getCode() };
	}
}
