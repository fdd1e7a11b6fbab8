/*
 * Builds the request for the crank length and turns the six-byte reply into a GetRsp holding the
 * length in millimetres.
 */
package com.ralrevio.connector.packets.ppm;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.packets.Packet;

public class PPM_CrankLengthCodec {
	
	@NonNull
	private static final String TAG = "PPM_CrankLengthCodec";
	
	public static byte[] encodeGetReq() {
		Encoder encoder = new Encoder();
		
		encoder.uint8(0x01);
		encoder.uint8(0xDA);
		encoder.uint8(0x02);
		encoder.uint8(0xFF);
		encoder.uint8(0xFF);
		encoder.uint8(0xFF);
		encoder.uint8(0xFF);
		encoder.uint8(0xFF);
		
		return encoder.toByteArray();
	}
	
	@Nullable
	public static PPM_Packet decodeRsp(@NonNull Decoder decoder) {
		if (decoder.remaining() != 6) {
			Log.e(TAG, "decode invalid packet");
			return null;
		}
		
		// The first five bytes of the reply are skipped; only the sixth holds the length.
		decoder.uint8();
		decoder.uint8();
		decoder.uint8();
		decoder.uint8();
		decoder.uint8();
		final int k = decoder.uint8();
		
		// Raw value is an offset from 160.0mm in 0.1mm steps
		final double lengthMm = (k + 1600.0) / 10.0;
		
		return new GetRsp(lengthMm);
	}
	
	public static class GetRsp extends PPM_Packet {
		
		private final double mCrankLengthMm; // mm
		
		protected GetRsp(double crankLengthMm) {
			super(Type.PPM_CrankLengthCodec_GetRsp);
			mCrankLengthMm = crankLengthMm;
		}
		
		public double getCrankLengthMm() {
			return mCrankLengthMm;
		}
		
		@Override
		public String toString() {
			return "PPM_CrankLengthCodec.GetRsp [" + mCrankLengthMm + "mm]";
		}
	}

}
