package com.ralrevio.connector.packets.txcp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.connector.packets.Packet;

/**
 * Packet used to set the current device time.
 */
public class TXCPR_SetDeviceTimePacket extends TXCPR_Packet {

	public TXCPR_SetDeviceTimePacket(@NonNull TXCP_RspCode rspCode, @NonNull Decoder decoder) {
		super(Packet.Type.TXCPR_SetDeviceTimePacket, rspCode);
	}

	/**
	 * Encode the data to be sent to the sensor.
	 * 
	 * @param deviceTime
	 *            The current device time.
	 * @return The data to be sent to the sensor.
	 */
	public static @NonNull byte[] encodeRequest(@NonNull TimeInstant deviceTime) {
		// The long cast drops any fractional part of the seconds count.
		long secsSinceRef = (long) deviceTime.asSecondsSinceRef();
		byte[] request = new byte[10];

		request[0] = 2;
		// Little-endian, low 32 bits only: 0x12345678 gives 78 56 34 12. Bytes 5 to 9 stay zero.
		request[1] = (byte) (secsSinceRef >> 0);
		request[2] = (byte) (secsSinceRef >> 8);
		request[3] = (byte) (secsSinceRef >> 16);
		request[4] = (byte) (secsSinceRef >> 24);

		return request;
	}

	@Override
	public String toString() {
		return "TXCPR_SetDeviceTimePacket [getRspCode()=" + getRspCode() + "]";
	}

}
