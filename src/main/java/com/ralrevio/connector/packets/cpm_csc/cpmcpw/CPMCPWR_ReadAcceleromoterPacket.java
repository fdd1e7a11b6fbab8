/*
 * Builds the READ_ACCELEROMETER command and decodes its response into three signed axis readings.
 * The readings are exposed through BikeTrainer.AccelerometerInfo, and the response code is kept by
 * the base class.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.BikeTrainer;
import com.ralrevio.connector.packets.Packet;

/** Response to a READ_ACCELEROMETER command: the raw signed reading of each axis. */
public class CPMCPWR_ReadAcceleromoterPacket extends CPMCPWR_Packet implements BikeTrainer.AccelerometerInfo {

	private final int xAxis;

	private final int yAxis;

	private final int zAxis;

	public CPMCPWR_ReadAcceleromoterPacket(CPMCPWR_RspCode rspCode, Decoder decoder) {
		super(Packet.Type.CPMCPWR_ReadAccelerometerPacket, rspCode);
		// Three signed 16-bit axes, X then Y then Z; 0 when the device sent none.
		final boolean has = decoder.remaining() >= 6;
		// All three axes are read together or not at all; a short payload, such as 4 bytes, also
		// gives zeros, and bytes past the sixth are ignored.
		xAxis = has ? decoder.sint16() : 0;
		yAxis = has ? decoder.sint16() : 0;
		zAxis = has ? decoder.sint16() : 0;
	}

	@Override
	public int getXAxis() {
		return xAxis;
	}

	@Override
	public int getYAxis() {
		return yAxis;
	}

	@Override
	public int getZAxis() {
		return zAxis;
	}

	@Override
	public String toString() {
		return "CPMCPWR_ReadAcceleromoterPacket [" + getRspCode() + " x=" + xAxis + " y=" + yAxis + " z=" + zAxis + "]";
	}

	@NonNull
	public static byte[] encodeRequest() {
		return new byte[] { CPMCPW_OpCode.READ_ACCELEROMETER.getCode() };
	}
}
