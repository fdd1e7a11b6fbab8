/*
 * Base class for TXCP event packets, with a factory that reads a one-byte event code from the
 * Decoder. The factory then passes the same Decoder to the matching subclass constructor, which
 * consumes the rest of the bytes. The nested TXCP_EventCode enum maps wire codes to event kinds by
 * linear search. Unknown codes and the None code yield null instead of a packet, so callers must
 * handle a null result as well as a PacketDecodingError thrown by a subclass.
 */
package com.ralrevio.connector.packets.txcp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;

public abstract class TXCPE_Packet extends TXCP_Packet {

	@NonNull
	private static final Logger L = new Logger("TXCPE_Packet");

	protected TXCPE_Packet(@NonNull Type type) {
		super(type);
	}

	// ********************************************************************************
	//
	// FACTORY
	//
	// ********************************************************************************

	@Nullable
	public static TXCPE_Packet create(@NonNull Decoder decoder) throws PacketDecodingError {
		// The event code is the first byte, and each subclass constructor assumes it has already
		// been consumed.
		final int eventCodeCode = decoder.uint8();
		final TXCP_EventCode eventCode = TXCP_EventCode.fromCode(eventCodeCode);

		// An unknown code is logged and returns null; code 1, for example, matches no constant.
		if (eventCode == null) {
			L.e("create invalid event code", eventCodeCode);
			return null;
		}

		switch (eventCode) {
		case ActivityPart:
			return new TXCPE_ActivityPartPacket(decoder);
		case SummariesPart:
			return new TXCPE_SummariesPartPacket(decoder);
		case DumpPart:
			return new TXCPE_DumpPartPacket(decoder);

		// None, code 0, is a known code that carries no event, so it yields null without logging.
		case None:
			return null;
		case ActivityStarted:
			return new TXCPE_ActivityStartedPacket(decoder);
		case ActivityEnded:
			return new TXCPE_ActivityEndedPacket(decoder);

		// Reached only if a constant is added to the enum without a matching case here.
		default:
			Logger.assert_(eventCode);
			return null;
		}
	}

	// ********************************************************************************
	//
	// TXCPE_Packet TXCP EVENT CODE
	//
	// ********************************************************************************

	public enum TXCP_EventCode {

		None(0),
		ActivityStarted(2),
		ActivityEnded(3),

		SummariesPart(100),
		ActivityPart(101),
		DumpPart(102);

		private final int code;

		private TXCP_EventCode(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		@NonNull
		public static final TXCP_EventCode[] VALUES = values();

		@NonNull
		public static TXCP_EventCode fromCode(int code, @NonNull TXCP_EventCode dfault) {
			final TXCP_EventCode value = fromCode(code);
			return value != null ? value : dfault;
		}

		@Nullable
		public static TXCP_EventCode fromCode(int code) {
			for (TXCP_EventCode value : VALUES) {
				if (value.code == code) {
					return value;
				}
			}
			return null;
		}

	}

}
