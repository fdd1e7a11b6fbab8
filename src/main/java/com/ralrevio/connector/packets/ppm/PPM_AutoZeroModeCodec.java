/*
 * Encodes get and set requests for the auto-zero mode and decodes the replies into GetRsp or
 * SetRsp packets. The third request byte (0x0C for get, 0x0D for set) is the same sub-command code
 * that the decoders check. decodeGetRsp reads that code from the payload itself, while decodeRsp
 * expects the caller to have read it already and pass it in, which is why their required lengths
 * differ by one.
 */
package com.ralrevio.connector.packets.ppm;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.packets.Packet;

public class PPM_AutoZeroModeCodec {
	
	@NonNull
	private static final String TAG = "PPM_AutoZeroModeCodec";
	
	public static byte[] encodeSetReq(boolean save) {
		Encoder encoder = new Encoder();
		
		encoder.uint8(0x01);
		encoder.uint8(0x5A);
		encoder.uint8(0x0D);
		// The save flag is sent as 0x01 when true and 0x00 when false; the remaining bytes are
		// 0xFF padding.
		encoder.uint8(save ? 0x01 : 0x00);
		encoder.uint8(0xFF);
		encoder.uint8(0xFF);
		encoder.uint8(0xFF);
		encoder.uint8(0xFF);
		
		return encoder.toByteArray();
	}
	
	public static byte[] encodeGetReq() {
		Encoder encoder = new Encoder();
		
		encoder.uint8(0x01);
		encoder.uint8(0x5A);
		encoder.uint8(0x0C);
		encoder.uint8(0xFF);
		encoder.uint8(0xFF);
		encoder.uint8(0xFF);
		encoder.uint8(0xFF);
		encoder.uint8(0xFF);
		
		return encoder.toByteArray();
	}
	
	@Nullable
	public static PPM_Packet decodeGetRsp(@NonNull Decoder decoder) {
		// Exactly six bytes must remain: the sub-command byte plus five more, of which only the
		// leading flags are read.
		if (decoder.remaining() != 6) {
			Log.e(TAG, "decode invalid packet");
			return null;
		}
		
		final int subCommandCode = decoder.uint8();
		
		if (subCommandCode != 0x0C) {
			Log.e(TAG, "decodeRsp invalid subCommandCode", subCommandCode);
			return null;
		}
		
		// flags[0] reports whether auto zero is supported and flags[1] whether it is on, matching
		// the argument order of GetRsp.
		boolean[] flags = decoder.flags();
        final boolean autoZeroSupport = flags[0];
		final boolean autoZero = flags[1];
        return new GetRsp(autoZeroSupport, autoZero);
	}

	@Nullable
	public static PPM_Packet decodeRsp(@NonNull Decoder decoder, int subCommandCode) {
        // Five bytes remain here because the sub-command byte was consumed by the caller before
        // this call.
        if (decoder.remaining() != 5) {
            Log.e(TAG, "decode invalid packet");
            return null;
        }

		switch (subCommandCode) {

            case 0x0C:
                boolean[] flags = decoder.flags();
                final boolean autoZeroSupport = flags[0];
                final boolean autoZero = flags[1];
                return new GetRsp(autoZeroSupport, autoZero);

            // A set reply carries no data, so nothing is read from the decoder.
            case 0x0D:
                return new SetRsp();

            default:
                Log.e(TAG, "decodeRsp invalid subCommandCode", subCommandCode);
                return null;
		}
	}
	
	public static class GetRsp extends PPM_Packet {
		
		private final boolean mAutoZero;

        private final boolean mAutoZeroSupport;
		
		protected GetRsp(boolean autoZeroSupport, boolean autoZero) {
			super(Type.PPM_AutoZeroModeCodec_GetRsp);

            mAutoZeroSupport = autoZeroSupport;
			mAutoZero = autoZero;
		}
		
		/**
		 * @return true if Auto Zero Tension is on
		 */
		public boolean isInAutoZeroMode() {
			return mAutoZero;
		}

        public boolean isAutoZeroModeSupported(){
            return mAutoZeroSupport;
        }
		
		@Override
		public String toString() {
			return "PPM_AutoZeroModeCodec.GetRsp [autoZeroSupport=" + mAutoZeroSupport + " autoZero=" + mAutoZero + "]";
		}
	}
	
	public static class SetRsp extends PPM_Packet {
		
		protected SetRsp() {
			super(Type.PPM_AutoZeroModeCodec_SetRsp);
		}

		@Override
		public String toString() {
			return "PPM_AutoZeroModeCodec.SetRsp []";
		}
	}
}
