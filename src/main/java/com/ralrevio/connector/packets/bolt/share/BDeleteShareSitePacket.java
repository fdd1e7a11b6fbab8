/*
 * Encodes and decodes the request to delete a share site. Request and response share one layout:
 * the op code byte followed by one site-type byte. decodeReqRsp starts reading at the site-type
 * byte, so the op code must already be consumed.
 */
package com.ralrevio.connector.packets.bolt.share;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltShare;
import com.ralrevio.connector.packets.Packet;

public class BDeleteShareSitePacket extends BSharePacket {

	@NonNull
	private static final Logger L = new Logger("BDeleteShareSitePacket");

	@NonNull
	private final BoltShare.BShareSiteType site;

	private BDeleteShareSitePacket(@NonNull BoltShare.BShareSiteType site) {
		super(Packet.Type.BDeleteShareSitePacket);
		this.site = site;
	}
	
	@NonNull
	public BoltShare.BShareSiteType getSiteType() {
		return site;
	}

	/**
	 * Returns null for a site-type code that fromCode does not recognise, or when reading throws.
	 */
	@Nullable
	public static BDeleteShareSitePacket decodeReqRsp(@NonNull Decoder decoder) {
		try {
			//
			// bsst             (uint8)
			//

			final int _bsst = decoder.uint8();
			final BoltShare.BShareSiteType bsst = BoltShare.BShareSiteType.fromCode(_bsst);
			if (bsst == null) {
				L.e("decodeReqRsp failed to decode BShareSiteType", _bsst);
				return null;
			}

			return new BDeleteShareSitePacket(bsst);
		} catch (Exception e) {
			L.e("decodeReqRsp Exception", e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Writes two bytes; the site-type code goes last, where decodeReqRsp expects it after the op
	 * code.
	 */
	public static byte[] encodeReqRsp(@NonNull BoltShare.BShareSiteType bsst) {
		final Encoder encoder = new Encoder();

		//
		// op code          (uint8)
		// bsst             (uint8)
		//

		encoder.uint8(OpCode.DELETE_SHARE_SITE.getCode());
		encoder.uint8(bsst.getCode());

		return encoder.toByteArray();
	}

	@Override
	public String toString() {
		return "BDeleteShareSitePacket [" + site + "]";
	}

}
