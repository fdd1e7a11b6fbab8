/*
 * Turns incoming DTCP frames into packet objects. create reads a one-byte op code and copies the
 * remaining bytes. It sends RESPONSE frames to DTCPR_Packet.create, which picks a subclass, and
 * builds a DTCP_PacketResponsePacket for PACKET_RESPONSE frames. Any other op code is logged and
 * yields null. The op codes are plain int constants, and DTCP_OpCodeEnum marks them with a
 * source-only annotation, so they have no runtime type.
 */
package com.ralrevio.connector.packets.dtcp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_Packet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class DTCP_Packet extends Packet {

	private static final String TAG = "DTCP_Packet";

	// Start public static definitions ------------------------------------------------------------------------

	public static class DTCP_OpCode {
		// This class is designed to be static definitions only

		@Retention(RetentionPolicy.SOURCE)
		public @interface DTCP_OpCodeEnum {}

		public static final int UNKNOWN = 255;
		public static final int NULL = 0;
		
		public static final int RESPONSE = 1;
		public static final int PACKET_RESPONSE = 2;
		public static final int INIT_DATA_TRANSFER = 3;
		public static final int DATA_PACKET = 5;
		public static final int END_TRANSFER = 7;
		public static final int CONFIG_HASH = 10;
		public static final int ELEMENTS_UPDATE = 11;
		public static final int CONFIG_DELETE = 12;
		public static final int PAGE_UPDATE = 13;

	}

	// End public static definitions ------------------------------------------------------------------------

	protected DTCP_Packet(@NonNull Type type) {
		super(type);
	}

	@Nullable
	public static DTCP_Packet create(@NonNull Decoder decoder) {
		// uint8 yields 0 to 255, so the value compares directly against the int constants below.
		@DTCP_OpCode.DTCP_OpCodeEnum int dtcpOpCode = decoder.uint8();
		// Only the bytes after the op code are copied, so the parsers downstream see their own
		// payload starting at index 0.
		byte[] data = decoder.copyRemaining();
		switch (dtcpOpCode) {
		    case DTCP_OpCode.RESPONSE:
		        return DTCPR_Packet.create(data);
		    case DTCP_OpCode.PACKET_RESPONSE:
		        return new DTCP_PacketResponsePacket(data);
		}
        // Every op code other than RESPONSE and PACKET_RESPONSE ends up here, including the codes
        // the request encoders write.
        Log.e(TAG, "create unexpected DCP op code", dtcpOpCode);
		return null;
	}

}
