/*
 * Builds the set-wind-speed command. Its reply carries only the response code.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.WFUtility;

/** Response to a TRAINER_SET_WIND_SPEED command. */
public class CPMCPWR_SetWindSpeedPacket extends CPMCPWR_Packet {

	private static final Logger L = new Logger("CPMCPWR_SetWindSpeedPacket");

	public CPMCPWR_SetWindSpeedPacket(CPMCPWR_RspCode rspCode) {
		super(Packet.Type.CPMCPWR_SetWindSpeedPacket, rspCode);
	}

	@Override
	public String toString() {
		return "CPMCPWR_SetWindSpeedPacket [" + getRspCode() + "]";
	}

	public static byte[] encodeRequest(float speed) {
		// Speeds outside ±32.768 m/s are logged and clamped to that limit. The wire value is an
		// offset unsigned 16-bit count, which cannot represent anything beyond this range.
		if (speed > 32.768) {
			L.e("encodeRequest", speed, "mps too big, using", 32.768f);
			speed = 32.768f;
		} else if (speed < -32.768) {
			L.e("encodeRequest", speed, "mps too small, using", -32.768f);
			speed = -32.768f;
		}

		// The speed is offset by 32.768 and scaled to thousandths. So 0 m/s becomes 32768, and
		// -32.768 becomes 0. At +32.768 the product is 65536, which the min caps to 65535 so it
		// fits in 16 bits.
		double value32 = Math.min(Math.max(speed + 32.768f, 0.0f) * 1000.0, 65535.0);

		int value = WFUtility.USHORT((int) value32);

		byte[] data = new byte[3];

		data[0] = CPMCPW_OpCode.TRAINER_SET_WIND_SPEED.getCode();
		data[1] = (byte) value;
		data[2] = (byte) (value >> 8);

		return data;
	}
}
