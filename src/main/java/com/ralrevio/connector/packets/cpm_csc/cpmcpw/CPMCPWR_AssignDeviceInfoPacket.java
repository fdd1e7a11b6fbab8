/*
 * Parses the reply to an assign-device-info command and builds the matching request. The reply
 * fields are read after the bytes CPMCPWR_Packet.decode has already consumed. The request is
 * packed by hand, low byte first.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.BikeTrainer;
import com.ralrevio.connector.packets.Packet;

public class CPMCPWR_AssignDeviceInfoPacket extends CPMCPWR_Packet implements BikeTrainer.DeviceInfo {

	private final int antId;

	private final long serialNumber;

	public CPMCPWR_AssignDeviceInfoPacket(CPMCPWR_RspCode code, @NonNull Decoder decoder) {
		super(Packet.Type.CPMCPWR_AssignDeviceInfoPacket, code);

		// Read order matters: the 32-bit serial number comes before the 16-bit ANT id.
		serialNumber = decoder.uint32();
		antId = decoder.uint16();
	}
	
    @Override
    public int getAntId() {
        return antId;
    }
    
    @Override
    public long getSerialNumber() {
        return serialNumber;
    }
    
    @Override
	public String toString() {
		return "CPMCPWR_AssignDeviceInfoPacket [" + getRspCode() + "]";
	}
	
	@NonNull
	public static byte[] encodeRequest(final int channelNumber, final int deviceType, final long serialNumber) {
		// Each field is written low byte first. Channel and device type keep only their low 16
		// bits, and the serial number keeps its low 32 bits. For example, channelNumber 0x0102
		// becomes bytes 0x02, 0x01.
		return new byte[] { 
				CPMCPW_OpCode.ASSIGN_DEVICE_INFO.getCode(),
				(byte) channelNumber,
				(byte) (channelNumber >> 8),
				(byte) deviceType,
				(byte) (deviceType >> 8),
				(byte) serialNumber,
				(byte) (serialNumber >> 8),
				(byte) (serialNumber >> 16),
				(byte) (serialNumber >> 24),
		};
	}
}
