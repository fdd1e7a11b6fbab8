/*
 * Drives magnet calibration mode with three requests that share the same first three bytes and
 * differ only in the fourth: 0x00 enters, 0x01 exits and saves, 0x02 exits without saving, and
 * 0x03 queries the current state. decodeRsp switches on that same byte in the reply to choose
 * EnterRsp, ExitRsp or GetRsp. The caller supplies the ok flag, and it is copied unchanged into
 * whichever response is built.
 */
package com.ralrevio.connector.packets.ppm;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.packets.Packet;

public class PPM_MagnetCalibModeCodec {
	
	@NonNull
	private static final String TAG = "PPM_MagnetCalibModeCodec";
	
	public static byte[] encodeEnterReq() {
		Encoder encoder = new Encoder();
		
		encoder.uint8(0x01);
		encoder.uint8(0x4A);
		encoder.uint8(0x06);
		encoder.uint8(0x00);
		encoder.uint8(0xFF);
		encoder.uint8(0xFF);
		encoder.uint8(0xFF);
		encoder.uint8(0xFF);
		
		return encoder.toByteArray();
	}

	public static byte[] encodeExitReq(boolean save) {
		Encoder encoder = new Encoder();
		
		encoder.uint8(0x01);
		encoder.uint8(0x4A);
		encoder.uint8(0x06);
		encoder.uint8(save ? 0x01 : 0x02);
		encoder.uint8(0xFF);
		encoder.uint8(0xFF);
		encoder.uint8(0xFF);
		encoder.uint8(0xFF);
		
		return encoder.toByteArray();
	}

	public static byte[] encodeGetReq() {
		Encoder encoder = new Encoder();
		
		encoder.uint8(0x01);
		encoder.uint8(0x4A);
		encoder.uint8(0x06);
		encoder.uint8(0x03);
		encoder.uint8(0xFF);
		encoder.uint8(0xFF);
		encoder.uint8(0xFF);
		encoder.uint8(0xFF);
		
		return encoder.toByteArray();
	}
	

	@Nullable
	public static PPM_Packet decodeRsp(@NonNull Decoder decoder, boolean ok) {
		// The five remaining bytes are the sub-command byte and the value bytes after it; only the
		// first value byte is read.
		if (decoder.remaining() != 5) {
			Log.e(TAG, "decode invalid packet");
			return null;
		}
		
		final int subCommandCode = decoder.uint8();
		
		switch (subCommandCode) {
			case 0x00:
				final int enterErrorCode = decoder.uint8();
				return new EnterRsp(ok, enterErrorCode);
				
			case 0x01:
			// Both exit codes share one branch; saved is derived from the code, so 0x01 gives
			// saved=true and 0x02 gives saved=false.
			case 0x02:
				final int exitErrorCode = decoder.uint8();
				final boolean saved = subCommandCode == 0x01;
				return new ExitRsp(ok, exitErrorCode, saved);
				
			case 0x03:
				// Only a value of exactly 0x01 counts as being in calibration mode; any other
				// value reads as false.
				final boolean inMagCalMode = decoder.uint8() == 0x01;
				return new GetRsp(ok, inMagCalMode);
				
			default:
				Log.e(TAG, "decodeRsp invalid subCommandCode2", subCommandCode, "expect 0x00");
				return null;
		}
	}
	
	public static class EnterRsp extends PPM_Packet {	
		
		private final int mErrorCode;
		private final boolean mOk;
		
		protected EnterRsp(boolean ok, int errorCode) {
			super(Type.PPM_MagnetCalibModeCodec_EnterRsp);
			mOk = ok;
			mErrorCode = errorCode;
	    }
		
		public int getErrorCode() {
			return mErrorCode;
		}
		
		public boolean isOk() {
			return mOk;
		}
		
		@Override
		public String toString() {
			return "PPM_MagnetCalibModeCodec.EnterRsp [" + mOk + " " + PPM_ErrorCode.toString(mErrorCode) + "]";
		}
	}
	
	public static class ExitRsp extends PPM_Packet {	
		
		private final int mErrorCode;
		private final boolean mOk;
		private final boolean mSaved;
		
		protected ExitRsp(boolean ok, int errorCode, boolean saved) {
			super(Type.PPM_MagnetCalibModeCodec_ExitRsp);
			mOk = ok;
			mErrorCode = errorCode;
			mSaved = saved;
	    }
		
		public int getErrorCode() {
			return mErrorCode;
		}
		
		public boolean isOk() {
			return mOk;
		}
		
		public boolean isSaved() {
			return mSaved;
		}
		
		@Override
		public String toString() {
			return "PPM_MagnetCalibModeCodec.ExitRsp [" + mOk + " " + PPM_ErrorCode.toString(mErrorCode) + " saved=" + mSaved + "]";
		}
	}
	
	public static class GetRsp extends PPM_Packet {	
		
		private final boolean mOk;
		private final boolean mInMagCalMode;
		
		public GetRsp(boolean ok, boolean inMagCalMode) {
			super(Type.PPM_MagnetCalibModeCodec_GetRsp);
			mOk = ok;
			mInMagCalMode = inMagCalMode;
		}

		public boolean isInMagCalMode() {
			return mInMagCalMode;
		}

		public boolean isOk() {
			return mOk;
		}
		
		@Override
		public String toString() {
			return "PPM_MagnetCalibModeCodec.GetRsp [" + mOk + " inMagCalMode=" + mInMagCalMode + "]";
		}
	}
}
