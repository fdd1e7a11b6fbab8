/*
 * Sends an atmospheric pressure to get a preview of the radial and tangential forces, and decodes
 * the reply into an Rsp holding both values after scaling.
 */
package com.ralrevio.connector.packets.ppm;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.packets.Packet;

public class PPM_ForcePreviewCodec {
	
	@NonNull
	private static final String TAG = "PPM_ForcePreviewCodec";
	
	public static byte[] encodeReq(double atmPascals) {
		final int encoded = PPM_Packet.encodePressure(atmPascals);
		
		Encoder encoder = new Encoder();
		encoder.uint8(0x01);
		encoder.uint8(0xEA);
		encoder.uint8(0xFF);
		// The pressure is written with uint16_latch here, while the atmospheric-pressure and
		// manual-zero requests use uint16.
		encoder.uint16_latch(encoded);
		encoder.uint8(0xFF);
		encoder.uint8(0xFF);
		encoder.uint8(0xFF);
		
		return encoder.toByteArray();
	}

	@Nullable
	public static Rsp decodeRsp(@NonNull Decoder decoder) {
		if (decoder.remaining() != 6) {
			Log.e(TAG, "decode invalid packet");
			return null;
		}

		// The first two bytes of the six-byte reply are skipped; the forces follow as two 16-bit
		// values.
		decoder.uint8();
		decoder.uint8();
		double rad = decoder.uint16();
		double tan = decoder.uint16();

		// 0xFFFF means no value and becomes 0; any other raw value is in tenths, so 1234 becomes
		// 123.4.
		rad = (rad != 0xFFFF) ? rad/10.0 : 0;
		tan = (tan != 0xFFFF) ? tan/10.0 : 0;

		return new Rsp(rad, tan);
	}

	
	public static class Rsp extends PPM_Packet {
		
		private final double mRadialForce;
		private final double mTangentialForce;
		
		protected Rsp(double radialForce, double tangentialForce) {
			super(Type.PPM_ForcePreviewCodec_Rsp);
			mRadialForce = radialForce;
			mTangentialForce = tangentialForce;
		}
		
		public double getRadialForce() {
			return mRadialForce;
		}
		
		public double getTangentialForce() {
			return mTangentialForce;
		}
		
		@Override
		public String toString() {
			return "PPM_ForcePreviewCodec.Rsp [ rad=" + mRadialForce + " tan=" + mTangentialForce + "]";
		}
	}
}
