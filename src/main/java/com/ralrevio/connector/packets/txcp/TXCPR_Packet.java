/*
 * Defines the response codes shared by every TXCP reply, and the factory that turns a raw reply
 * into a typed packet. create reads an op code byte and then a response code byte, and maps the
 * response code through TXCP_RspCode. It then switches on the op code to a subclass constructor or
 * decodeRsp method, which reads the rest of the payload from the same decoder. Subclasses keep the
 * response code here and call success() to decide whether further fields are present.
 */
package com.ralrevio.connector.packets.txcp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

/**
 * Base class for ALL TXCP response packets.
 */
public abstract class TXCPR_Packet extends TXCP_Packet {
	private static final Logger L = new Logger("TXCPR_Packet");

	public enum TXCP_RspCode {

		Success(0x01),

		OpCodeNotSupported(0x02),

		InvalidParameter(0x03),

		OperationFailed(0x04),

		BusyPerformingOperation(0x05);

		@NonNull
		public static final TXCP_RspCode[] VALUES = TXCP_RspCode.values();

		/**
		 * A linear scan over the five constants, returning null for any other code, e.g. 0x00 or
		 * 0x06.
		 */
		public static @Nullable TXCP_RspCode fromCode(int code) {
			for (TXCP_RspCode rspCode : VALUES) {
				if (rspCode.code == code) {
					return rspCode;
				}
			}
			return null;
		}

		/**
		 * Returns defaultCode instead of null, so fromCode(0x09, OperationFailed) yields
		 * OperationFailed.
		 */
		public static @NonNull TXCP_RspCode fromCode(int value, @NonNull TXCP_RspCode defaultCode) {
			TXCP_RspCode rspCode = fromCode(value);
			return (rspCode != null) ? rspCode : defaultCode;
		}

		private final int code;

		private TXCP_RspCode(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * Only Success counts; BusyPerformingOperation and the other three codes are all failures.
		 */
		public boolean success() {
			return this == Success;
		}
	}

	@NonNull
	private final TXCP_RspCode rspCode;

	protected TXCPR_Packet(@NonNull Packet.Type type, @NonNull TXCP_RspCode rspCode) {
		super(type);
		this.rspCode = rspCode;
	}

	public @NonNull TXCP_RspCode getRspCode() {
		return rspCode;
	}

	public boolean success() {
		return rspCode.success();
	}

	public static @Nullable TXCPR_Packet create(@NonNull Decoder decoder)
			throws Packet.PacketDecodingError {
		// The op code precedes the response code on the wire, and this read order must match that
		// layout.
		final int opCode = decoder.uint8();

		final int rspCodeCode = decoder.uint8();
		final TXCP_RspCode rspCode = TXCP_RspCode.fromCode(rspCodeCode);
		// An unknown response code stops decoding before the op code is examined, so the rest of
		// the payload stays unread in the decoder.
		if (rspCode == null) {
			L.e("create invalid rsp code", rspCodeCode);
			return null;
		}

		// Some cases call constructors, while others call a static decodeRsp that returns null for
		// an unknown activity type. Either way the caller can receive null instead of a packet.
		switch (opCode) {
		case 0x01:
			return new TXCPR_GetDeviceTimePacket(rspCode, decoder);
		case 0x02:
			return new TXCPR_SetDeviceTimePacket(rspCode, decoder);

		case 0x15:
			return TXCPR_GetActivityCalibrationPacket.decodeRsp(rspCode, decoder);
		case 0x16:
			return TXCPR_SetActivityCalibrationPacket.decodeRsp(rspCode, decoder);
		case 0x17:
			return TXCPR_ResetActivityCalibrationPacket.decodeRsp(rspCode, decoder);

		case 0x0b:
			return TXCPR_GetActivityTypePacket.decodeRsp(rspCode, decoder);
		case 0x0c:
			return TXCPR_SetActivityTypePacket.decodeRsp(rspCode, decoder);

		case 0x1F:
			return new TXCPR_GetCurrentSummaryPacket(rspCode, decoder);
		case 0x20:
			return new TXCPR_StopActivityPacket(rspCode, decoder);
			
		case 0x29:
			return new TXCPR_GetSummariesPacket(rspCode, decoder);
		case 0x2A:
			return new TXCPR_GetActivityPacket(rspCode, decoder);
			
		case 0x21:
			return new TXCPR_EraseActivitiesPacket(rspCode, decoder);

		case 0x33:
			return new TXCPR_GetAppConfigPacket(rspCode, decoder);
		case 0x34:
			return new TXCPR_SetAppConfigPacket(rspCode, decoder);
		case 0x35:
			return new TXCPR_ResetAppConfigPacket(rspCode, decoder);

		case 0x3D:
			return new TXCPR_VibratePacket(rspCode, decoder);

		case 0xFC:
			return new TXCPR_AbortOperationPacket(rspCode, decoder);

            case 0x47:
                return new TXCPR_GetDumpPacket(rspCode, decoder);

		// Any op code without a case is passed to Logger.assert_, and the method then returns
		// null.
		default:
			Logger.assert_(opCode);
		}

		return null;
	}
}
