/*
 * Builds and parses requests for one summary value of a whole workout, a lap or an interval, plus
 * responses that echo the request fields followed by an optional value. Lap and interval travel as
 * 16-bit fields where 0xFFFF means absent, and at most one may be set; encode, decode and the Req
 * constructor all check this. decodeRsp reuses decodeReq for the echoed fields, and encodeRsp
 * prepends encodeReq's bytes, including the WORKOUT_SUMMARY_DATA opcode. Decoding expects that
 * opcode already consumed.
 */
package com.ralrevio.connector.packets.bolt.workout;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public abstract class BWorkoutDataPacket extends BWorkoutPacket {

	@NonNull
	private final static Logger L = new Logger("BWorkoutDataPacket");

	public BWorkoutDataPacket() {
		super(Type.BWorkoutDataPacket);
	}

	// ╔══════════════════════════════════════════════════════════════════════════════════════════════════════════════════════╗
	// ║ DECODE ║
	// ╚══════════════════════════════════════════════════════════════════════════════════════════════════════════════════════╝

	@Nullable
	public static Req decodeReq(@NonNull Decoder decoder) {
		try {
			// Wire order: uint16 workout id, uint8 data type, uint8 average code, uint16 lap,
			// uint16 interval.
			int workoutId = decoder.uint16();
			int stdDataTypeCode = decoder.uint8();
			int stdAvgCode = decoder.uint8();
			Integer lapIndex = decoder.uint16();
			// 0xFFFF is the absent marker written by encodeReq, so a real index of 65535 cannot be
			// expressed.
			if (lapIndex == 0xFFFF) {
				lapIndex = null;
			}
			Integer intervalIndex = decoder.uint16();
			if (intervalIndex == 0xFFFF) {
				intervalIndex = null;
			}
			if (lapIndex != null && intervalIndex != null) {
				// Thrown inside the try, so it is logged and becomes null instead of reaching the
				// caller.
				throw new Exception("lap & interval index cannot both be defined");
			}
			return new Req(workoutId, stdDataTypeCode, stdAvgCode, lapIndex, intervalIndex);
		} catch (Exception e) {
			L.e("decodeReq Exception", e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	@Nullable
	public static Rsp decodeRsp(@NonNull Decoder decoder) {
		try {
			// A response begins with the same fields as a request, so the request parser reads
			// them and its null result is propagated.
			Req req = decodeReq(decoder);
			if (req == null) {
				L.e("decodeReq failed");
				return null;
			}
			Double value = null;
			// The value is optional: with fewer than four bytes left it stays null, matching
			// encodeRsp with a null value.
			if (decoder.remaining() >= 4) {
				value = (double) decoder.float4();
				// For data type 42, encodeRsp writes the float and then a uint48. When exactly six
				// bytes follow the float, the integer replaces it, so 123456789 reads back exactly
				// instead of as the float 123456792.
				if ((req.getStdDataTypeCode() == 42) && (decoder.remaining() == 6)) {
					value = (double) decoder.uint48();
				}
			}
			return new Rsp(req, value);
		} catch (Exception e) {
			L.e("decodeRsp Exception", e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	// ╔══════════════════════════════════════════════════════════════════════════════════════════════════════════════════════╗
	// ║ ENCODE ║
	// ╚══════════════════════════════════════════════════════════════════════════════════════════════════════════════════════╝

	public static byte[] encodeReq(int workoutId, int stdDataTypeCode, int stdAvgCode, @Nullable Integer lapIndex, @Nullable Integer intervalIndex) {
		// Same rule as the Req constructor, but here a violation throws AssertionError to the
		// caller instead of returning null.
		if ((lapIndex != null) && (intervalIndex != null)) {
			throw new AssertionError("lap & interval index cannot both be defined");
		}
		Encoder encoder = new Encoder();
		encoder.uint8(OpCode.WORKOUT_SUMMARY_DATA.getCode());
		encoder.uint16(workoutId);
		encoder.uint8(stdDataTypeCode);
		encoder.uint8(stdAvgCode);
		// An absent index is written as 0xFFFF, which decodeReq turns back into null.
		encoder.uint16(lapIndex != null ? lapIndex : 0xFFFF);
		encoder.uint16(intervalIndex != null ? intervalIndex : 0xFFFF);
		return encoder.toByteArray();
	}

	public static byte[] encodeRsp(int workoutId, int stdDataTypeCode, int stdAvgCode, @Nullable Integer lapIndex, @Nullable Integer intervalIndex,
			@Nullable Double value) {
		Encoder encoder = new Encoder();
		// encodeReq already begins with the opcode, so response bytes start with the same opcode
		// byte as the request.
		byte[] reqRaw = encodeReq(workoutId, stdDataTypeCode, stdAvgCode, lapIndex, intervalIndex);
		encoder.bytes(reqRaw);

		if (value != null) {
			encoder.float4(value.floatValue());

			if (stdDataTypeCode == 42) {
				// longValue truncates toward zero, so 12.9 goes out as 12 in this field while the
				// float above holds about 12.9.
				encoder.uint48(value.longValue());
			}
		}
		return encoder.toByteArray();
	}

	// ╔══════════════════════════════════════════════════════════════════════════════════════════════════════════════════════╗
	// ║ MODEL ║
	// ╚══════════════════════════════════════════════════════════════════════════════════════════════════════════════════════╝

	public static class Req extends BWorkoutDataPacket {

		private final int workoutId;
		private final int stdDataTypeCode;
		private final int stdAvgCode;

		@Nullable
		private final Integer lapIndex;

		@Nullable
		private final Integer intervalIndex;

		/**
		 * Private, so Req instances are only built by decodeReq inside this class.
		 */
		private Req(int workoutId, int stdDataTypeCode, int stdAvgCode, @Nullable Integer lapIndex, @Nullable Integer intervalIndex) {
			if ((lapIndex != null) && (intervalIndex != null)) {
				throw new AssertionError("lap & interval index cannot both be defined");
			}

			this.workoutId = workoutId;
			this.stdDataTypeCode = stdDataTypeCode;
			this.stdAvgCode = stdAvgCode;
			this.lapIndex = lapIndex;
			this.intervalIndex = intervalIndex;
		}

		public int getStdAvgCode() {
			return stdAvgCode;
		}

		public int getStdDataTypeCode() {
			return stdDataTypeCode;
		}

		public int getWorkoutId() {
			return workoutId;
		}

		@Nullable
		public Integer getLapIndex() {
			return lapIndex;
		}

		@Nullable
		public Integer getIntervalIndex() {
			return intervalIndex;
		}

		/**
		 * Because the constructor forbids both indexes together, exactly one of isWorkout, isLap
		 * and isInterval is true.
		 */
		public boolean isWorkout() {
			return lapIndex == null && intervalIndex == null;
		}

		public boolean isLap() {
			return lapIndex != null && intervalIndex == null;
		}

		public boolean isInterval() {
			return lapIndex == null && intervalIndex != null;
		}

		@Override
		public String toString() {
			return "BWorkoutDataPacket.Req [stdAvgCode=" + stdAvgCode + ", stdDataTypeCode=" + stdDataTypeCode + ", workoutId=" + workoutId + ", lapIndex="
					+ lapIndex + ", intervalIndex=" + intervalIndex + "]";
		}
	}

	/**
	 * Request fields are read through the wrapped Req, so Rsp repeats its accessors without
	 * copying them.
	 */
	public static class Rsp extends BWorkoutDataPacket {

		@NonNull
		private final Req req;

		/**
		 * Null when fewer than four value bytes followed the request fields.
		 */
		@Nullable
		private final Double value;

		private Rsp(@NonNull Req req, @Nullable Double value) {
			this.req = req;
			this.value = value;
		}

		public int getStdAvgCode() {
			return req.getStdAvgCode();
		}

		public int getStdDataTypeCode() {
			return req.getStdDataTypeCode();
		}

		public int getWorkoutId() {
			return req.getWorkoutId();
		}

		@Nullable
		public Integer getLapIndex() {
			return req.getLapIndex();
		}

		@Nullable
		public Integer getIntervalIndex() {
			return req.getIntervalIndex();
		}

		@Nullable
		public Double getValue() {
			return value;
		}

		@Override
		public String toString() {
			return "BWorkoutDataPacket.Rsp [req=" + req + ", value=" + value + "]";
		}
	}
}
