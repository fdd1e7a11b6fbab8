/*
 * Encodes and decodes the stop-transfer exchange. The request carries only a workout id, and the
 * response adds a one-byte result code. As with start-transfer, the encoders write the
 * STOP_TRANSFER opcode and the decoders start just after it. Decoding failures, whether thrown by
 * the decoder or caused by an unmapped result code, are logged and turned into null.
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
 * The private constructor limits subclasses to the nested Req and Rsp.
 */
public abstract class BFitStopTransferPacket extends BFitPacket {

	@NonNull private final static Logger L = new Logger("BFitStopTransferPacket");

	private BFitStopTransferPacket() {
		super(Packet.Type.BFitStopTransferPacket);
	}

	@Nullable
	public static Req decodeReq(@NonNull Decoder d) {
		try {
			// The payload is just the 2-byte id, matching encodeReq after its opcode.
			final int workoutId = d.uint16();

			return new Req(workoutId);
		} catch (Exception e) {
			L.e("decodeReq Exception", e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	@Nullable
	public static Rsp decodeRsp(@NonNull Decoder d) {
		try {
			final int workoutId = d.uint16();
			final int resultCode = d.uint8();

			// fromCode gives null for a byte with no constant, and that case is rejected below
			// rather than stored in the non-null field.
			final BoltFit.BStopFitTransferResult result = BoltFit.BStopFitTransferResult.fromCode(resultCode);

			if (result == null) {
				L.e("decodeRsp invalid resultCode", resultCode);
				return null;
			}

			return new Rsp(workoutId, result);
		} catch (Exception e) {
			L.e("decodeRsp Exception", e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Produces 3 bytes: the opcode, then the id in two bytes.
	 */
	public static byte[] encodeReq(int workoutId) {
		final Encoder e = new Encoder();
		e.uint8(OpCode.STOP_TRANSFER.getCode());
		e.uint16(workoutId);
		return e.toByteArray();
	}

	/**
	 * Produces 4 bytes that decodeRsp reads back as id then result once the opcode has been
	 * consumed.
	 */
	public static byte[] encodeRsp(int workoutId, @NonNull BoltFit.BStopFitTransferResult result) {
		final Encoder e = new Encoder();
		e.uint8(OpCode.STOP_TRANSFER.getCode());
		e.uint16(workoutId);
		e.uint8(result.getCode());
		return e.toByteArray();
	}

	public static class Req extends BFitStopTransferPacket {

		/**
		 * The field is package-private, so code in this package can read it directly as well as
		 * through the getter.
		 */
		final int workoutId;

		private Req(int workoutId) {
			super();
			this.workoutId = workoutId;
		}

		public int getWorkoutId() {
			return workoutId;
		}

		@Override
		public String toString() {
			return "BFitStopTransferPacket.Req [workoutId=" + workoutId + "]";
		}
	}

	public static class Rsp extends BFitStopTransferPacket {

		final int workoutId;

		@NonNull
		final BoltFit.BStopFitTransferResult result;

		private Rsp(int workoutId, @NonNull BoltFit.BStopFitTransferResult result) {
			super();
			this.workoutId = workoutId;
			this.result = result;
		}

		@NonNull
		public BoltFit.BStopFitTransferResult getResult() {
			return result;
		}

		public int getWorkoutId() {
			return workoutId;
		}

		@Override
		public String toString() {
			return "BFitStopTransferPacket.Rsp [workoutId=" + workoutId + ", result=" + result + "]";
		}
	}
}
