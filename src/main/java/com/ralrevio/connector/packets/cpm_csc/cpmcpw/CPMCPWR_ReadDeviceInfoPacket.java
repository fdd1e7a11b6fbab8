package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.BikeTrainer;
import com.ralrevio.connector.packets.Packet;

/** Response to a READ_DEVICE_INFO command. */
public class CPMCPWR_ReadDeviceInfoPacket extends CPMCPWR_Packet implements BikeTrainer.DeviceInfo {

	private final long serialNumber;
	private final int antId;

	public CPMCPWR_ReadDeviceInfoPacket(@NonNull CPMCPWR_RspCode rspCode, @NonNull Decoder decoder) {
		super(Packet.Type.CPMCPWR_ReadDeviceInfoPacket, rspCode);
		// Field order matters: the 4-byte unsigned serial number comes before the 2-byte ANT id.
		// The serial is held in a long so its full unsigned range fits.
		serialNumber = decoder.uint32();
		antId = decoder.uint16();
	}

	/**
	 * Sends the opcode, then passcode as two bytes, low byte first. Bits above 16 are dropped,
	 * so 0x1234 gives 0x34, 0x12.
	 */
	@NonNull
	public static byte[] encodeRequest(int passcode) {
		byte[] data = new byte[3];
		data[0] = CPMCPW_OpCode.READ_DEVICE_INFO.getCode();
		data[1] = (byte) passcode;
		data[2] = (byte) (passcode >> 8);
		return data;
	}

	@Override
	public long getSerialNumber() {
		return serialNumber;
	}

	@Override
	public int getAntId() {
		return antId;
	}

	@Override
	public String toString() {
		return "CPMCPWR_ReadDeviceInfoPacket [serialNumber=" + serialNumber + ", antId=" + antId + "]";
	}
}
