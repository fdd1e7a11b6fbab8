/*
 * Parses the device's reply to a read-device-info request into identity fields, and builds that
 * request. The product id, model number and capability arrays are read back byte by byte, index 0
 * first, by FCPR_InitDataTansferPacket.encodeRequest, which copies them into the init transfer
 * request. A reply that is unsuccessful or too short leaves every field zero.
 */
package com.ralrevio.connector.packets.firmware.response;

import android.support.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

public class FCPR_ReadDeviceInfoPacket extends FCPR_Packet {
	//
	// Device info fields; these are sent back to the device in the
	// init data transfer request.
	//
	@NonNull
	private final byte[] productId;
	private final byte vendorId;
	private final byte hardwareVersion;
	@NonNull
	private final byte[] modelNumber;
	@NonNull
	private final byte[] deviceCapabilities;
	@NonNull
	private final byte[] bootloaderVersion;
	private final byte wahooBluePlatform;

	private static final byte WF_WFCP_DEFAULT_WAHOO_BLUE_PLATFORM = 0x02;
	private static final int WF_WFCP_PASSCODE = 0xFCEE;

	public FCPR_ReadDeviceInfoPacket(@NonNull byte[] data) {
		super(Packet.Type.FCPR_ReadDeviceInfoPacket, data);

		// Allocated before the branch, so the final arrays are never null and always have these
		// lengths. A getter index outside them throws ArrayIndexOutOfBoundsException.
		productId = new byte[2];
		modelNumber = new byte[2];
		deviceCapabilities = new byte[2];
		bootloaderVersion = new byte[4];

		// Needs a SUCCESS code and at least 14 bytes (offsets 0 to 13). Byte 14 is read only if a
		// fifteenth byte exists.
		if (successfull() && data.length > 13) {

			productId[0] = data[2];
			productId[1] = data[3];
			vendorId = data[4];
			hardwareVersion = data[5];
			modelNumber[0] = data[6];
			modelNumber[1] = data[7];
			deviceCapabilities[0] = data[8];
			deviceCapabilities[1] = data[9];
			bootloaderVersion[0] = data[10];
			bootloaderVersion[1] = data[11];
			bootloaderVersion[2] = data[12];
			bootloaderVersion[3] = data[13];

			//
			// The platform byte is optional; use the default when it is absent.
			//
			if (data.length > 14) {
				wahooBluePlatform = data[14];
			} else {
				wahooBluePlatform = WF_WFCP_DEFAULT_WAHOO_BLUE_PLATFORM;
			}

		} else {
			productId[0] = 0x00;
			productId[1] = 0x00;
			vendorId = 0x00;
			hardwareVersion = 0x00;
			modelNumber[0] = 0x00;
			modelNumber[1] = 0x00;
			deviceCapabilities[0] = 0x00;
			deviceCapabilities[1] = 0x00;
			bootloaderVersion[0] = 0x00;
			bootloaderVersion[1] = 0x00;
			bootloaderVersion[2] = 0x00;
			bootloaderVersion[3] = 0x00;
			// Zero here, unlike the 0x02 default used when a successful reply merely omits the
			// platform byte.
			wahooBluePlatform = 0x00;
		}
	}

	@Override
	public String toString() {
		return "FCPR_ReadDeviceInfoPacket [productId=" + Arrays.toString(productId) + ", vendorId=" + vendorId
				+ ", hardwareVersion=" + hardwareVersion + ", modelNumber=" + Arrays.toString(modelNumber)
				+ ", deviceCapabilities=" + Arrays.toString(deviceCapabilities) + ", bootloaderVersion="
				+ Arrays.toString(bootloaderVersion) + ", wahooBluePlatform=" + wahooBluePlatform
				+ ", successfull()=" + successfull() + "]";
	}

	//
	// Read device info request: op code followed by the passcode, LSB first.
	//
	@NonNull
	public static byte[] encodeRequest() {
		// Splits 0xFCEE into 0xEE and then 0xFC, so the request is the three bytes 0x20, 0xEE,
		// 0xFC.
		byte passcodeLsb = (byte) ((WF_WFCP_PASSCODE >> 0) & 0x00FF);
		byte passcodeMsb = (byte) ((WF_WFCP_PASSCODE >> 8) & 0x00FF);
		return new byte[]{FCP_OpCode.READ_DEVICE_INFO, passcodeLsb, passcodeMsb};
	}

	/**
	 * Index 0 is the first byte received (offset 2), and index 1 is the second.
	 */
	public byte getProductId(int index) {
		return productId[index];
	}

	public byte getVendorId() {
		return vendorId;
	}

	public byte getHardwareVersion() {
		return hardwareVersion;
	}

	public byte getModelNumber(int index) {
		return modelNumber[index];
	}

	public byte getDeviceCapabilities(int index) {
		return deviceCapabilities[index];
	}

	public byte getBootloaderVersion(int index) {
		return bootloaderVersion[index];
	}

	public byte getWahooBluePlatform() {
		return wahooBluePlatform;
	}

}
