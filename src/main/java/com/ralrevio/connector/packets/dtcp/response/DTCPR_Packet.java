/*
 * Base class for DTCP responses. create reads the answered op code from byte 0 and the result from
 * byte 1, then maps the result to a DTCPR_RspCode. It then picks a subclass by op code and passes
 * it that code. successful() is true only for SUCCESS.
 */
package com.ralrevio.connector.packets.dtcp.response;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.log.Log;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dtcp.DTCP_Packet;

public abstract class DTCPR_Packet extends DTCP_Packet {

	@NonNull
	private static final String TAG = "DTCPR_Packet";

	private static final int RESPONSE_TO_OPCODE_OFFSET = 0;
	
	private static final int RESPONSE_ERROR_OFFSET = 1;

	/* package */ enum DTCPR_RspCode {
		RESERVED(0),	
		SUCCESS(1),	
		UNSPECIFIED_ERROR(2),	
		INIT_DATA_TRANSFER_FAILED(3),	
		WRONG_STATE(4),	
		OPCODE_NOT_SUPPORTED(5),	
		NOT_READY(6),	
		ENABLE_DEBUG_FAILED(7);	

		private final byte code;
		
		/**
		 * Filled once during class initialisation, keyed by each constant's code, so fromCode is a
		 * single lookup rather than a scan.
		 */
		private static final SparseArray<DTCPR_RspCode> CODE_LOOKUP = new SparseArray<>();
		static {
			for (DTCPR_RspCode rspCode : DTCPR_RspCode.values()) {
				CODE_LOOKUP.put(rspCode.getCode(), rspCode);
			}
		}
		
		DTCPR_RspCode(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

		@NonNull
		public static DTCPR_RspCode fromCode(byte code) {
			DTCPR_RspCode result = CODE_LOOKUP.get(code);
			if (result != null) {
				return result;
			}
			// Unknown codes map to UNSPECIFIED_ERROR instead of null, so every response packet has
			// a response code. For example, a code of 9 reads as UNSPECIFIED_ERROR.
			return DTCPR_RspCode.UNSPECIFIED_ERROR;
		}
	}

	@NonNull
	private final DTCPR_RspCode rspCode;

	protected DTCPR_Packet(@NonNull Packet.Type type, @NonNull DTCPR_RspCode rspCode) {
		super(type);
		this.rspCode = rspCode;
	}

	@NonNull
	public DTCPR_RspCode getRspCode() {
		return rspCode;
	}

	public boolean successful() {
		return rspCode == DTCPR_RspCode.SUCCESS;
	}

	@Nullable
	public static DTCPR_Packet create(byte[] data) {
		// data must hold at least two bytes, otherwise the reads here throw
		// ArrayIndexOutOfBoundsException.
		byte dtcpOpCode = data[RESPONSE_TO_OPCODE_OFFSET];
		DTCPR_RspCode rspCode = DTCPR_RspCode.fromCode(data[RESPONSE_ERROR_OFFSET]);
		// The byte is compared against small positive int constants. Any op code other than the
		// three listed is logged and returns null.
		switch (dtcpOpCode) {
		    case DTCP_OpCode.END_TRANSFER:
		        return new DTCPR_EndTransferPacket(data, rspCode);
		    case DTCP_OpCode.INIT_DATA_TRANSFER:
		        return new DTCPR_InitDataTransferPacket(data, rspCode);
		    case DTCP_OpCode.CONFIG_HASH:
		        return new DTCPR_ConfigHashPacket(data, rspCode);
		    default:
		    	break;
		}
        Log.e(TAG, "create unexpected DTCP op code", dtcpOpCode);
		return null;
	}
	
}
