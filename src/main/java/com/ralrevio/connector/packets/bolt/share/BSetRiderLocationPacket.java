/*
 * Carries a rider's position under a numeric id, using one byte layout for both request and
 * response. The layout is the op code, a 16-bit id, the time in the codec's timeMsAsSec32 form,
 * then latitude and longitude as four-byte floats. decodeReqRsp starts at the id, so the op code
 * must already be consumed.
 */
package com.ralrevio.connector.packets.bolt.share;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public class BSetRiderLocationPacket extends BSharePacket {

	@NonNull
	private static final Logger L = new Logger("BSetRiderLocationPacket");

	private final int id;
	private final long timeMs;
	private final float lat;
	private final float lon;
	
	private BSetRiderLocationPacket(int id, long timeMs, float lat, float lon) {
		super(Packet.Type.BSetRiderLocationPacket);		
		this.id = id;
		this.timeMs = timeMs;
		this.lat = lat;
		this.lon = lon;
	}
	
	public int getId() {
		return id;
	}

	public float getLat() {
		return lat;
	}
	
	public long getLocationTimeMs() {
		return timeMs;
	}

	public float getLon() {
		return lon;
	}

	@Override
	public String toString() {
		return "BSetRiderLocationPacket [" + id + " " + timeMs + " " + lat + " " + lon + "]";
	}

	@Nullable
	public static BSetRiderLocationPacket decodeReqRsp(@NonNull Decoder decoder) {
		try {
			//
			// id               (uint16)
			// timeMs           (timeMsAsSec32)
			// lat              (float)
			// lon              (float)
			//

			final int id = decoder.uint16();
			final long timeMs = decoder.timeMsAsSec32();
			// Latitude comes before longitude, in the order encodeReqRsp writes them.
			final float lat = decoder.float4();
			final float lon = decoder.float4();

			return new BSetRiderLocationPacket(id, timeMs, lat, lon);
		} catch (Exception e) {
			L.e("decodeReqRsp Exception", e);
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Field order here must match decodeReqRsp. The id is written as uint16, so only values 0
	 * through 65535 fit.
	 */
	public static byte[] encodeReqRsp(int id, long timeMs, float lat, float lon) {
		final Encoder encoder = new Encoder();
		encoder.uint8(OpCode.RIDER_LOC.getCode());
		encoder.uint16(id);
		// The time goes through the same timeMsAsSec32 codec that decodeReqRsp reads with, so both
		// sides agree on its unit.
		encoder.timeMsAsSec32(timeMs);
		encoder.float4(lat);
		encoder.float4(lon);
		return encoder.toByteArray();
	}

}
