/*
 * Carries a rider's display name together with an id and a count, using one layout for request and
 * response. The layout is the op code, a 16-bit id, an 8-bit count, then a length-prefixed string.
 * The wire order puts count before name, unlike the constructor. decodeReqRsp starts at the id.
 */
package com.ralrevio.connector.packets.bolt.share;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public class BSetRiderNamePacket extends BSharePacket {

	@NonNull
	private static final Logger L = new Logger("BSetRiderLocationPacket");

	private final int id;
	@NonNull
	private final String name;
	private final int count;

	private BSetRiderNamePacket(int id, @NonNull String name, int count) {
		super(Packet.Type.BSetRiderNamePacket);
		this.id = id;
		this.name = name;
		this.count = count;
	}

	public static byte[] encodeReqRsp(int id, @NonNull String name, int count) {
		// Names longer than 14 characters are cut: a 20-character name keeps only its first 14,
		// and shorter names pass unchanged.
		final byte MAX_LENGTH = 14;
		final Encoder encoder = new Encoder();
		// Truncate the name to at most MAX_LENGTH characters
		final String MTU_LIMIT = (name.length() > MAX_LENGTH) ? name.substring(0, MAX_LENGTH) : name;

		encoder.uint8(OpCode.RIDER_NAME.getCode());
		encoder.uint16(id);
		encoder.uint8(count);
		encoder.stringWithLen(MTU_LIMIT);

		return encoder.toByteArray();
	}

	@Nullable
	public static BSetRiderNamePacket decodeReqRsp(@NonNull Decoder decoder) {
		try {
			// Reads id, count, then name, the order encodeReqRsp writes after the op code. count
			// travels as uint8, so it must lie in 0 through 255.
			final int id = decoder.uint16();
			final int count = decoder.uint8();
			final String name = decoder.stringWithLen();

			return new BSetRiderNamePacket(id, name, count);
		} catch (Exception e) {
			L.e("decodeReqRsp Exception", e);
			e.printStackTrace();
			return null;
		}
	}

	public int getId() {
		return id;
	}

	@NonNull
	public String getName() {
		return name;
	}

	public int getCount() {
		return count;
	}

	@Override
	public String toString() {
		return "BSetRiderNamePacket [id=" + id + ", name=" + name + ", count=" + count + "]";
	}

}
