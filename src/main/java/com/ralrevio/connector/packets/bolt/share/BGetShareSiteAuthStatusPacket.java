/*
 * Encodes and decodes the query for a share site's authentication status. The request is the op
 * code and a site-type byte, and the response appends one status byte. Both decoders start after
 * the op code. decodeReq returns the bare site type rather than a packet, while decodeRsp wraps
 * site type and status in Rsp. The private constructor means only classes nested in this file can
 * extend it, and Rsp is the one that does.
 */
package com.ralrevio.connector.packets.bolt.share;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltShare;
import com.ralrevio.connector.packets.Packet;

public abstract class BGetShareSiteAuthStatusPacket extends BSharePacket {
	
	@NonNull
	private static final Logger L = new Logger("BGetShareSiteAuthStatusPacket");
	
	private BGetShareSiteAuthStatusPacket() {
		super(Packet.Type.BGetShareSiteAuthStatusPacket);
	}
	
	/**
	 * Three bytes in the order op code, site type, status, matching what decodeRsp reads after the
	 * op code.
	 */
	public static byte[] encodeRsp(@NonNull BoltShare.BShareSiteType siteType, @NonNull BoltShare.BAuthStatus status) {
		final Encoder encoder = new Encoder();
		
		//
		// op code          (uint8)
		// bsst             (uint8)
		// status           (uint8)
		//

		encoder.uint8(OpCode.GET_AUTH_STATUS.getCode());
		encoder.uint8(siteType.getCode());
		encoder.uint8(status.getCode());
		
		return encoder.toByteArray();
	}
	
	/**
	 * Two bytes, op code then site type, which is the form decodeReq parses.
	 */
	public static byte[] encodeReq(@NonNull BoltShare.BShareSiteType siteType) {
		final Encoder encoder = new Encoder();

		encoder.uint8(OpCode.GET_AUTH_STATUS.getCode());
		encoder.uint8(siteType.getCode());

		return encoder.toByteArray();
	}
	
	/**
	 * Returns null on an unknown site-type code or when reading throws.
	 */
	@Nullable
	public static BoltShare.BShareSiteType decodeReq(@NonNull Decoder decoder) {
		try {
			final int _siteType = decoder.uint8();
			final BoltShare.BShareSiteType siteType = BoltShare.BShareSiteType.fromCode(_siteType);
			if (siteType == null) {
				L.e("decodeReq invalid typeCode", _siteType);
				return null;
			}
			
			return siteType;
		} catch (Exception e) {
			L.e("decodeReq Exception", e);
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Stops at the first unknown code, so a bad site type returns null before the status byte is
	 * read.
	 */
	@Nullable
	public static BGetShareSiteAuthStatusPacket.Rsp decodeRsp(@NonNull Decoder decoder) {
		try {
			//
			// bsst             (uint8)
			// status           (uint8)
			//
			
			final int _siteType = decoder.uint8();
			final BoltShare.BShareSiteType siteType = BoltShare.BShareSiteType.fromCode(_siteType);
			if (siteType == null) {
				L.e("decodeRsp invalid typeCode", _siteType);
				return null;
			}
			
			final int _status = decoder.uint8();
			final BoltShare.BAuthStatus status = BoltShare.BAuthStatus.fromCode(_status);
			if (status == null) {
				L.e("decodeRsp invalid statusCode", _status);
				return null;
			}
			
			return new BGetShareSiteAuthStatusPacket.Rsp(siteType, status);
		} catch (Exception e) {
			L.e("decodeRsp Exception", e);
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Holds the decoded site type together with its auth status; both are fixed at construction.
	 */
	public static class Rsp extends BGetShareSiteAuthStatusPacket {
		
		@NonNull
		private final BoltShare.BShareSiteType siteType;
		@NonNull
		private final BoltShare.BAuthStatus status;

		public Rsp(@NonNull BoltShare.BShareSiteType siteType, @NonNull BoltShare.BAuthStatus status) {
			this.siteType = siteType;
			this.status = status;
		}
		
		@NonNull
		public BoltShare.BShareSiteType getSiteType() {
			return siteType;
		}

		@NonNull
		public BoltShare.BAuthStatus getStatus() {
			return status;
		}
		
		@Override
		public String toString() {
			return "BGetShareSiteAuthStatusPacket.Rsp [siteType=" + siteType + ", status=" + status + "]";
		}
	}
}
