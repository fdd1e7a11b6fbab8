/*
 * Decodes firmware control point packets received from a device into typed packet objects, and
 * holds the op code numbers and size limits that the request encoders and response parsers share.
 * The static create method reads the first byte as the op code and hands the remaining bytes to
 * the class for that op code. Generic responses are passed on to FCPR_Packet.create, which picks a
 * subclass by the op code the device is answering. Unknown op codes give null rather than an
 * exception.
 */
package com.ralrevio.connector.packets.firmware;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.firmware.response.FCPR_Packet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Base class for firmware control point packets.
 */
public abstract class FCP_Packet extends Packet {

	@NonNull
	private static final Logger L = new Logger("FCP_Packet");

	//
	// Firmware control point op codes
	//
	public static class FCP_OpCode {

		@Retention(RetentionPolicy.SOURCE)
		public @interface FCP_OpCodeEnum {
		}

		public static final int NULL = 0x00;

		//
		// Responses
		//
		public static final int RESPONSE = 0x01;

		public static final int PACKET_RESPONSE = 0x02;

		//
		// Firmware download
		//
		public static final int INIT_DATA_TRANSFER = 0x03;

		public static final int DATA_BLOCK_START = 0x04;

		public static final int DATA_PACKET = 0x05;

		public static final int DATA_BLOCK_END = 0x06;

		public static final int END_TRANSFER = 0x07;

		public static final int REBOOT = 0x08;

		public static final int ABORT_PROCEDURE = 0x09;

		public static final int ENABLE_DEBUG = 0x0A;

		public static final int GET_BOOTLOAD_VERSION = 0x0B;

		public static final int DISABLE_DEBUG = 0x0C;

		public static final int ENABLE_JTAG = 0x10;

		public static final int DISABLE_JTAG = 0x11;

		public static final int READ_DEVICE_INFO = 0x20;

		public static final int SELF_TEST_COMMAND = 0x30;

		public static final int SELF_TEST_INFO = 0x31;

		public static final int GOTO_DFU_MODE = 0x80;

	}

	protected static final int WF_CONTROL_POINT_MAX_PACKET_SIZE = 0x14;

	//
	// Maximum packet size
	//
	protected static final int WF_WFCP_MAX_PACKET_SIZE = 20;

	//
	// Maximum packet payload size
	//
	public static final int WF_WFCP_MAX_PACKET_PAYLOAD = 18;

	protected FCP_Packet(@NonNull Type type) {
		super(type);
	}

	@Nullable
	public static FCP_Packet create(@NonNull Decoder d) {
		// The op code is read as unsigned, 0 to 255. The copy taken next excludes this byte, so
		// every subclass sees its own offset 0 as the byte after the op code.
		int opCode = d.uint8();
		byte[] data = d.copyRemaining();

		switch (opCode) {

		case FCP_OpCode.RESPONSE:
			// Responses are decoded by FCPR_Packet
			return FCPR_Packet.create(data);

		case FCP_OpCode.PACKET_RESPONSE:
			// Data transfer response packet
			return new FCP_PacketResponsePacket(data);

		case FCP_OpCode.READ_DEVICE_INFO:
			return new FCP_ReadDeviceInfoPacket(data);

		case FCP_OpCode.SELF_TEST_INFO:
			return new FCP_SelfTestInfoPacket(data);
		}

		// Reached for any op code without a case above, including request op codes such as
		// DATA_PACKET, so callers must handle a null result.
		L.e("create unexpected FCP op code", opCode);
		return null;
	}

}
