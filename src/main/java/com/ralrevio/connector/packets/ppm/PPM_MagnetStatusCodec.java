/*
 * Requests the magnet status and decodes the reply into a GetRsp whose status int is shown through
 * PioneerPedalMonitor.MagnetStatus. The caller reads the sub-command byte and passes it in, and it
 * must be 0x09, the same value as the third request byte.
 */
package com.ralrevio.connector.packets.ppm;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.capabilities.pioneer.PioneerPedalMonitor;
import com.ralrevio.connector.packets.Packet;

public class PPM_MagnetStatusCodec {
	
	@NonNull
	private static final String TAG = "PPM_MagnetStatusCodec";
	
	public static byte[] encodeGetReq() {
		Encoder encoder = new Encoder();
		
		encoder.uint8(0x01);
		encoder.uint8(0x5A);
		encoder.uint8(0x09);
		encoder.uint8(0x00);
		encoder.uint8(0xFF);
		encoder.uint8(0xFF);
		encoder.uint8(0xFF);
		encoder.uint8(0xFF);
		
		return encoder.toByteArray();
	}
	
	@Nullable
	public static PPM_Packet decodeRsp(@NonNull Decoder decoder, int subCommandCode) {
        if (decoder.remaining() != 5) {
            Log.e(TAG, "decode invalid packet");
            return null;
        }
		
		if (subCommandCode != 0x09) {
			Log.e(TAG, "decodeRsp invalid subCommandCode", subCommandCode);
			return null;
		}
		
		// The byte after the sub-command is skipped; the status is the next byte.
		decoder.uint8();
		final int status = decoder.uint8();
		
		return new GetRsp(status);
		
	}
	
	public static class GetRsp extends PPM_Packet {	
		
		private int mStatus; // see PioneerPedalMonitor.MagnetStatus
		
		protected GetRsp(int status) {			
			super(Type.PPM_MagnetStatusCodec_GetRsp);
			// When FileHelper reports the marker named cfg_PPM_MagnetStatusCodec_NOT_PRESENT, the
			// decoded status is discarded and 0 is stored instead, with a warning logged, so the
			// reading can be overridden from outside the app.
			if (FileHelper.isSdRootFileExists("cfg_" + TAG + "_NOT_PRESENT")) {
				Log.w(TAG, "GetRsp cfg_" + TAG + "_NOT_PRESENT");
				mStatus = 0;
			} else {
				mStatus = status;
			}
		}
		
		public int getStatus() {
			return mStatus;
		}
		
		@Override
		public String toString() {
			return "PPM_MagnetStatusCodec.GetRsp [mStatus=" + PioneerPedalMonitor.MagnetStatus.toString(mStatus) + "]";
		}
	}

}
