/*
 * Represents the acknowledgement of FTP mode. The constructor accepts a Decoder but reads nothing
 * from it, so only the response code is kept.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/** Response to a TRAINER_SET_FTP_MODE command. */
public class CPMCPWR_SetModeFtpPacket extends CPMCPWR_Packet {

	public CPMCPWR_SetModeFtpPacket(CPMCPWR_RspCode rspCode, Decoder decoder) {
		super(Packet.Type.CPMCPWR_SetModeFtpPacket, rspCode);
	}

	@Override
	public String toString() {
		return "CPMCPWR_SetModeFtpPacket [" + getRspCode() + "]";
	}
}
