/*
 * Encodes and decodes the start-transfer exchange. A request carries format, workout id and file
 * offset; a response adds a result code and the file size. The encoders write the START_TRANSFER
 * opcode first, while the decoders expect it to have been consumed already, as BFitPacket.create
 * does. Both decoders catch any exception, log it and return null. The response decoder also
 * returns null when the result code has no BStartFitTransferResult constant.
 */
package com.ralrevio.connector.packets.bolt.fit;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltFit;
import com.ralrevio.connector.packets.Packet;

/**
 * The private constructor means only the nested Req and Rsp classes in this file can extend this
 * class.
 */
public abstract class BFitStartTransferPacket extends BFitPacket {
	
	@NonNull private final static Logger L = new Logger("BFitStartTransferPacket");
	
	private BFitStartTransferPacket() {
		super(Packet.Type.BFitStartTransferPacket);
	}
	
    @Nullable
	public static Req decodeReq(@NonNull Decoder d) {
		try {
			// The field order matches encodeReq after its opcode: 1 + 2 + 4 = 7 payload bytes.
			final int format = d.uint8();
			final int workoutId = d.uint16();
			final long fileOffset = d.uint32();
	
			return new Req(format, workoutId, fileOffset);
		} catch (Exception e) {
			L.e("decodeReq Exception", e.getMessage());
			e.printStackTrace();
			return null;
		}
	}
	
    @Nullable
	public static Rsp decodeRsp(@NonNull Decoder d) {
		try {
			final int format = d.uint8();
			final int workoutId = d.uint16();
			final long fileOffset = d.uint32();
			// The response payload is the request's 7 bytes plus result and size: 1 + 2 + 4 + 1 +
			// 4 = 12 bytes, in the same order as encodeRsp after the opcode.
			final int resultCode = d.uint8();
			final long fileSize = d.uint32();
			
			final BoltFit.BStartFitTransferResult result = BoltFit.BStartFitTransferResult.fromCode(resultCode);
			
			// An unmapped code is rejected here because Rsp keeps the result in a non-null field.
			if (result == null) {
				L.e("decodeRsp invalid resultCode", resultCode);
				return null;
			}
			
			return new Rsp(format, workoutId, fileOffset, result, fileSize);
		} catch (Exception e) {
			L.e("decodeRsp Exception", e.getMessage());
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * The format byte is always written as 0, so decodeReq reads back format 0 from bytes built
	 * here, whatever the caller wants.
	 */
	public static byte[] encodeReq(int workoutId, long fileOffset) {
		final Encoder e = new Encoder();
		e.uint8(OpCode.START_TRANSFER.getCode());
		e.uint8(0);
		e.uint16(workoutId);
		e.uint32(fileOffset);
		return e.toByteArray();
	}

	public static byte[] encodeRsp(int format, int workoutId, long fileOffset, 
			@NonNull BoltFit.BStartFitTransferResult result, long fileSize) {
		final Encoder e = new Encoder();
		e.uint8(OpCode.START_TRANSFER.getCode());
		e.uint8(format);
		e.uint16(workoutId);
		e.uint32(fileOffset);
		e.uint8(result.getCode());
		e.uint32(fileSize);
		return e.toByteArray();
	}

	public static class Req extends BFitStartTransferPacket {
		
		final private int workoutId;
		
		final private long fileOffset;
		
		final private int format;
		
		private Req(int format, int workoutId, long fileOffset) {
			super();
			this.workoutId = workoutId;
			this.fileOffset = fileOffset;
			this.format = format;
		}
		
		public long getFileOffset() {
			return fileOffset;
		}
		
		public int getWorkoutId() {
			return workoutId;
		}
		
		@Override
		public String toString() {
			return "BFitStartTransferPacket.Req [format=" + format + ", workoutId=" + workoutId + ", fileOffset=" + fileOffset + "]";
		}
	}
	
	public static class Rsp extends BFitStartTransferPacket {
		
		final private int workoutId;
		
		final private long fileOffset;
		
		final private int format;
		
		@NonNull
		final private BoltFit.BStartFitTransferResult result;
		
		/**
		 * The file size is read as an unsigned 32-bit value, which needs a long to hold values
		 * above the int range.
		 */
		final private long fileSize;

		private Rsp(int format, int workoutId, long fileOffset, @NonNull BoltFit.BStartFitTransferResult result, long fileSize) {
			super();
			this.workoutId = workoutId;
			this.fileOffset = fileOffset;
			this.format = format;
			this.result = result;
			this.fileSize = fileSize;
		}
		
		public long getFileOffset() {
			return fileOffset;
		}

		public long getFileSize() {
			return fileSize;
		}

		@NonNull
		public BoltFit.BStartFitTransferResult getResult() {
			return result;
		}
		
		public int getWorkoutId() {
			return workoutId;
		}
		
		@Override
		public String toString() {
			return "BFitStartTransferPacket.Rsp [format=" + format + ", workoutId=" + workoutId + ", fileOffset=" + fileOffset + ", result=" + result + "]";
		}
	}
}
