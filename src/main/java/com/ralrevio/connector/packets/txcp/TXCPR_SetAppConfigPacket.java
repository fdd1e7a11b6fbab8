package com.ralrevio.connector.packets.txcp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Packet used to set the application configuration item.
 */
public class TXCPR_SetAppConfigPacket extends TXCPR_Packet {

	private final int part;

	/**
	 * The part byte is read for every response code, so failure responses must carry it too.
	 */
	public TXCPR_SetAppConfigPacket(@NonNull TXCP_RspCode rspCode, @NonNull Decoder decoder) {
		super(Packet.Type.TXCPR_SetAppConfigPacket, rspCode);
		this.part = decoder.uint8();
	}

	/**
	 * Get the config part.
	 * 
	 * @return The config part.
	 */
	public int getPart() {
		return part;
	}

	/**
	 * Encode the data to be sent to the sensor.
	 * 
	 * @param part
	 *            The configuration part.
	 * @param data
	 *            The configuration data.
	 * @return The data to be sent to the sensor.
	 */
	public static @NonNull byte[] encodeRequest(int part, @NonNull byte[] data) {
		// Data is limited to 1 to 16 bytes, giving requests of 3 to 18 bytes.
		if ((data.length < 1) || (data.length > 16)) {
			throw new IllegalArgumentException(
					"TXCPR_SetAppConfigPacket.encodeRequest() data must be between 1-16 bytes long (inclusive)");
		}

		byte[] request = new byte[data.length + 2];

		request[0] = 0x34;
		// Only the low 8 bits of part are kept, e.g. 0x1FF becomes 0xFF.
		request[1] = (byte) part;

		int i = 2;
		for (byte b : data) {
			request[i] = b;
			i++;
		}

		return request;
	}

	@Override
	public String toString() {
		return "TXCPR_SetAppConfigPacket [part=" + part + ", getRspCode()=" + getRspCode() + "]";
	}

}
