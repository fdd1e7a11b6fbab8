/*
 * Sends a manual zero calibration request that carries an atmospheric pressure, and decodes the
 * reply into an Rsp. The Rsp gives PioneerPedalMonitor the outcome and the raw radial and
 * tangential values. Unlike the force preview, these values are kept as raw integers without
 * scaling.
 */
package com.ralrevio.connector.packets.ppm;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.capabilities.pioneer.PioneerPedalMonitor;
import com.ralrevio.connector.packets.Packet;

import java.util.Objects;

public class PPM_ManualZeroCodec {
	
	@NonNull
	private static final String TAG = "PPM_ManualZeroCodec";
	
	public static byte[] encodeReq(double atmPascals) {
		final int encoded = PPM_Packet.encodePressure(atmPascals);
		
		Encoder encoder = new Encoder();
		
		encoder.uint8(0x01);
		encoder.uint8(0xAA);
		encoder.uint8(0xFF);
		encoder.uint16(encoded);
		encoder.uint8(0xFF);
		encoder.uint8(0xFF);
		encoder.uint8(0xFF);
		
		return encoder.toByteArray();
	}
	
	@Nullable
	public static Rsp decodeRsp(@NonNull Decoder decoder, boolean ok) {
		if (decoder.remaining() != 6) {
			Log.e(TAG, "decode invalid packet");
			return null;
		}
		
		// The first of the six reply bytes is skipped; then come an error byte and two 16-bit
		// values.
		decoder.uint8();
		
		final int errorCode = decoder.uint8();
		
		// When the caller reports ok, the error byte is ignored and NO_ERROR is stored, so
		// isSuccess() depends on ok rather than on the payload.
		final int rspErrorCode = ok ? PPM_ErrorCode.NO_ERROR : errorCode;
		final int rad = decoder.uint16();
		final int tan = decoder.uint16();
		
		return new Rsp(rspErrorCode, rad, tan);
	}
	
	public static class Rsp extends PPM_Packet implements PioneerPedalMonitor.ManualZeroCalibrationResult {
		
		private final int mErrorCode;
		
		private final int mRadialValue;
		
		private final int mTangentialValue;
		
		public Rsp(int errorCode, int rad, int tan) {
			super(Type.PPM_ManualZeroCodec_Rsp);
			mErrorCode = errorCode;
			mRadialValue = rad;
			mTangentialValue = tan;
		}
		
		/**
		 * @see PPM_ErrorCode
		 * 
		 * @return PPM_ErrorCode
		 */
		public int getErrorCode() {
			return mErrorCode;
		}
		
		@Override
		public int getRadialValue() {
			return mRadialValue;
		}
		
		@Override
		public int getTangentialValue() {
			return mTangentialValue;
		}
		
		@Override
        public boolean isSuccess() {
			return mErrorCode == PPM_ErrorCode.NO_ERROR;
		}
		
		@Override
		public String toString() {
			return "PPM_ManualZeroCodec.Rsp [ " + PPM_ErrorCode.toString(mErrorCode) + " rad=" + mRadialValue + " tan=" + mTangentialValue + "]";
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			// Comparing getClass() makes an instance of a subclass unequal to a plain Rsp even
			// when all three fields match.
			if (o == null || !Objects.equals(getClass(), o.getClass())) return false;
			Rsp rsp = (Rsp) o;
			if (mErrorCode != rsp.mErrorCode) return false;
			if (mRadialValue != rsp.mRadialValue) return false;
			return mTangentialValue == rsp.mTangentialValue;
		}

		@Override
		public int hashCode() {
			// The hash combines the same three fields that equals compares; for error 0, rad 10
			// and tan 20 it is (0 * 31 + 10) * 31 + 20 = 330.
			int result = mErrorCode;
			result = 31*result + mRadialValue;
			result = 31*result + mTangentialValue;
			return result;
		}
	}

}
