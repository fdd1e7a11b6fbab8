/*
 * Parses the device's reply to an init data transfer request and builds that request. The reply
 * gives whether the device supports encryption and its bootloader command version, each paired
 * with a flag that says whether the byte was present. The request carries the firmware size and
 * the transfer type. It is followed by product, vendor, hardware, model and capability bytes
 * copied from an earlier read-device-info reply when that reply succeeded.
 */
package com.ralrevio.connector.packets.firmware.response;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

public class FCPR_InitDataTansferPacket extends FCPR_Packet {

	@NonNull
	private static final Logger L = new Logger("FCPR_InitDataTansferPacket");

	private final boolean supportsEncryption;
	private final boolean supportsEncryptionKnown;

	private final byte bootloaderCommandVersion;
	private final boolean bootloaderCommandVersionKnown;

	public FCPR_InitDataTansferPacket(@NonNull byte[] data) {
		super(Packet.Type.FCPR_InitDataTansferPacket, data);

		// Read whatever the response code is, and a reply of three bytes or more is enough. When
		// the byte is absent the flag defaults to true, and supportsEncryptionKnown tells callers
		// it was not decoded.
		if (data.length > WF_WFCP_RESPONSE_ENCRYPT_SUPPORT_OFFSET) {
			supportsEncryption = data[WF_WFCP_RESPONSE_ENCRYPT_SUPPORT_OFFSET] > 0;
			supportsEncryptionKnown = true;
		} else {
			L.e("construct failed to decode supportsEncryption");
			supportsEncryption = true; // Assume it does?
			supportsEncryptionKnown = false;
		}

		// Needs at least four bytes, otherwise the version is 0 and marked unknown.
		if (data.length > WF_WFCP_RESPONSE_BL_CMD_VERSION_OFFSET) {
			bootloaderCommandVersion = data[WF_WFCP_RESPONSE_BL_CMD_VERSION_OFFSET];
			bootloaderCommandVersionKnown = true;
		} else {
			L.e("construct failed to decode bootloaderCommandVersion");
			bootloaderCommandVersion = 0;
			bootloaderCommandVersionKnown = false;
		}
	}

	public boolean isSupportsEncryption() {
		return supportsEncryption;
	}

	public byte getBootloaderCommandVersion() {
		return bootloaderCommandVersion;
	}

	public boolean isSupportsEncryptionKnown() {
		return supportsEncryptionKnown;
	}

	public boolean isBootloaderCommandVersionKnown() {
		return bootloaderCommandVersionKnown;
	}

	@Override
	public String toString() {
		return "FCPR_InitDataTansferPacket [" + "supportsEncryption=" + supportsEncryption + ", " + "supportsEncryptionKnown="
				+ supportsEncryptionKnown + ", " + "bootloaderCommandVersionKnown=" + bootloaderCommandVersionKnown + ", "
				+ "bootloaderCommandVersion=" + bootloaderCommandVersion + ", " + "getRspCode()=" + getRspCode() + "]";
	}

	//
	// Encodes the init transfer request, appending the device info when it was read successfully.
	//
	public static byte[] encodeRequest(long size_bytes, byte transferType, FCPR_ReadDeviceInfoPacket deviceInfo) {
		// Sized for the largest form. The copy at the end trims it to 6 bytes without device info
		// or 14 bytes with it.
		byte[] packet = new byte[WF_CONTROL_POINT_MAX_PACKET_SIZE];

		packet[0] = FCP_OpCode.INIT_DATA_TRANSFER;
		// Written little-endian, keeping only the low 32 bits of the long: 0x12345 gives the bytes
		// 0x45, 0x23, 0x01, 0x00.
		packet[1] = (byte) (size_bytes >> 0x00); // sizeBytes LSB
		packet[2] = (byte) (size_bytes >> 0x08); // sizeBytes
		packet[3] = (byte) (size_bytes >> 0x10); // sizeBytes
		packet[4] = (byte) (size_bytes >> 0x18); // sizeBytes MSB
		packet[5] = transferType;

		int payload = 6;

		if ((deviceInfo != null) && (deviceInfo.successfull())) {
			L.i("sendInitTransferRequest add device info", deviceInfo);
			packet[payload++] = deviceInfo.getProductId(0); // LSB
			packet[payload++] = deviceInfo.getProductId(1); // MSB
			packet[payload++] = deviceInfo.getVendorId();
			packet[payload++] = deviceInfo.getHardwareVersion();
			packet[payload++] = deviceInfo.getModelNumber(0); // LSB
			packet[payload++] = deviceInfo.getModelNumber(1); // MSB
			packet[payload++] = deviceInfo.getDeviceCapabilities(0); // LSB
			packet[payload++] = deviceInfo.getDeviceCapabilities(1); // MSB
		}

		return Arrays.copyOfRange(packet, 0, payload);
	}
}
