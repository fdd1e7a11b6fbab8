/*
 * Moves share-site authentication strings as a blob spread across several packets, and carries
 * back a per-packet result. encodeReqParts joins the strings with single spaces, adds a zero
 * terminator and has BlobUtils split the bytes into packets, with the site-type code as blob id
 * and AUTH_DATA as op code. On receipt, decodeReqPart turns each packet into a ReqPart tagged with
 * its site type. decodeReq splits an assembled blob back into strings on the same delimiter.
 * Responses are four bytes: op code, site type, sequence and auth result.
 */
package com.ralrevio.connector.packets.bolt.share;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.bolt.BoltShare;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.IBlob;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;

public class BShareAuthDataCodec {
	
	private static final Logger L = new Logger("BShareAuthDataPacket");
	
	/**
	 * Joins and splits the strings. encodeReqParts rejects any input containing it, so splitting
	 * gives back the same strings.
	 */
	private static final String STRING_DELIM_CHAR = " ";
	
	/**
	 * The blob id carries the site-type code; returns null when the id is missing or not a known
	 * site type.
	 */
	@Nullable
	public static Req decodeReq(@NonNull IBlob blob) {
		final Integer bsstCode = blob.getBlobId();
		if (bsstCode == null) {
			L.e("decodeReq missing ID");
			return null;
		}
		final BoltShare.BShareSiteType siteType = BoltShare.BShareSiteType.fromCode(bsstCode);
		if (siteType == null) {
			L.e("decodeReq invalid bsstCode", bsstCode);
			return null;
		}
		
		// Like getBytes in encodeReqParts, this uses the platform default charset. The bytes of
		// "alice secret" split into "alice" and "secret".
		String s = new String(blob.getData());
		String[] strings = s.split(STRING_DELIM_CHAR);
		
		return new Req(siteType, strings);
	}
	
	public static class Req {
		@NonNull
		private final BoltShare.BShareSiteType siteType;
		@NonNull
		private final String[] strings;
		
		private Req(@NonNull BoltShare.BShareSiteType siteType, @NonNull String[] strings) {
			this.siteType = siteType;
			this.strings = strings;
		}
		
		@NonNull
		public BoltShare.BShareSiteType getSiteType() {
			return siteType;
		}
		
		@NonNull
		public String getString(int idx, @NonNull String def) {
			String s = getString(idx);
			return (s == null) ? def : s;
		}
		
		/**
		 * Indices outside 0 to getStringCount() - 1 give null instead of an exception.
		 */
		@Nullable
		public String getString(int idx) {
			if (idx < 0 || idx >= strings.length)
				return null;
			else
				return strings[idx];
		}
		
		public int getStringCount() {
			return strings.length;
		}
		
		@Override
		public String toString() {
			return "BShareAuthDataPacket.Req [siteType=" + siteType + "]";
		}
	}
	
	/**
	 * Parses one incoming packet. Returns null when BlobUtils cannot decode it, when it has no
	 * blob id, or when the id is not a known site type.
	 */
	@Nullable
	public static ReqPart decodeReqPart(@NonNull Decoder decoder) {
		try {
			final IBlobPacket blobPacket = BlobUtils.decodeNullTerminatedPacket(decoder, true);
			if (blobPacket == null) {
				L.e("decodeReqPart decodeNullTerminatedPacket FAILED");
				return null;
			}
			
			final Integer bsstCode = blobPacket.getBlobId();
			if (bsstCode == null) {
				L.e("decodeReqPart missing ID");
				return null;
			}
			final BoltShare.BShareSiteType siteType = BoltShare.BShareSiteType.fromCode(bsstCode);
			if (siteType == null) {
				L.e("decodeReqPart invalid bsstCode", bsstCode);
				return null;
			}
			
			return new ReqPart(siteType, blobPacket);
		} catch (Exception e) {
			L.e("decodeReqPart Exception", e.getMessage());
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Forwards every IBlobPacket method to the wrapped packet and adds the site type decoded from
	 * its blob id.
	 */
	public static class ReqPart implements IBlobPacket {
		@NonNull
		private final BoltShare.BShareSiteType bsst;
		@NonNull
		private final IBlobPacket blobPacket;
		
		public ReqPart(@NonNull BoltShare.BShareSiteType bsst, @NonNull IBlobPacket blobPacket) {
			this.bsst = bsst;
			this.blobPacket = blobPacket;
		}
		
		@NonNull
		public BoltShare.BShareSiteType getShareSiteType() {
			return bsst;
		}

		@Override
		@NonNull
		public byte[] getData() {
			return blobPacket.getData();
		}

		@Override
		public int getSequence() {
			return blobPacket.getSequence();
		}

		@Override
		public boolean isLast() {
			return blobPacket.isLast();
		}
		
		@Override
		public Integer getBlobId() {
			return blobPacket.getBlobId();
		}
	}

	/**
	 * Reads site type, sequence and result, the layout encodeRsp writes after its op code, so the
	 * op code must already be consumed. An unknown site type or result code gives null.
	 */
	@Nullable
	public static Rsp decodeRsp(@NonNull Decoder decoder) {
		try {
			final int _siteTypeCode = decoder.uint8();
			final BoltShare.BShareSiteType siteType = BoltShare.BShareSiteType.fromCode(_siteTypeCode);
			if (siteType == null) {
				L.e("decodeRsp invalid siteTypeCode", _siteTypeCode);
				return null;
			}
			
			final int seq = decoder.uint8();

			final int _resultCode = decoder.uint8();
			final BoltShare.BAuthResult result = BoltShare.BAuthResult.fromCode(_resultCode);
			if (result == null) {
				L.e("decodeRsp invalid authResultCode", _resultCode);
				return null;
			}
			
			return new Rsp(siteType, seq, result);
		} catch (Exception e) {
			L.e("decodeRsp Exception", e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Empty strings are refused as well as ones containing the delimiter, since either would
	 * change how many strings decodeReq recovers. For example, a and an empty string would join to
	 * "a  ", trim to "a" and come back as one string.
	 */
	@Nullable
	public static Array<byte[]> encodeReqParts(@NonNull BoltShare.BShareSiteType siteType, @NonNull String[] strings, int bytesPerPacket) {
		String s = "";
		for (String string : strings) {
			if (string.contains(STRING_DELIM_CHAR)) { // The string delimiter character must not be found in the input strings
				Logger.assert_("encodeReqParts delimiter found in input!");
				return null;
			}
			if (string.isEmpty()) {
				Logger.assert_("encodeReqParts empty string found in input!");
				return null;
			}
			s += string;
			s += STRING_DELIM_CHAR;
		}
		// Removes the trailing delimiter: "ab" and "cd" build "ab cd " and become "ab cd", which
		// is six bytes with the terminator added below. trim also strips any other whitespace at
		// the outer ends of the first and last strings.
		s = s.trim();
		
		final Encoder encoder = new Encoder();
		encoder.bytes(s.getBytes());
		encoder.uint8(0); // add null terminator at end of string data
		
		final byte bsstCode = siteType.getCode();
		final byte opCode = BSharePacket.OpCode.AUTH_DATA.getCode();
		return BlobUtils.encodeBlobToPackets(encoder.toByteArray(), Integer.valueOf(bsstCode), 0, opCode, opCode, bytesPerPacket);
	}
	
	/**
	 * Four bytes, matching decodeRsp after the op code. seq travels as uint8, so it must lie in 0
	 * through 255 to be read back as sent.
	 */
	public static byte[] encodeRsp(@NonNull BoltShare.BShareSiteType siteType, int seq, @NonNull BoltShare.BAuthResult result) {
		final Encoder encoder = new Encoder();
		encoder.uint8(BSharePacket.OpCode.AUTH_DATA.getCode());  // op code (uint8)
		encoder.uint8(siteType.getCode());  // bsst (uint8)
		encoder.uint8(seq);
		encoder.uint8(result.getCode());  // result (uint8)
		return encoder.toByteArray();
	}
	
	/**
	 * Decoded auth reply: which site, which sequence number, and the result reported for it.
	 */
	public static class Rsp extends BSharePacket {
		
		@NonNull
		private final BoltShare.BShareSiteType siteType;
		@NonNull
		private final BoltShare.BAuthResult result;
		private final int sequence;

		private Rsp(@NonNull BoltShare.BShareSiteType siteType, int sequence, @NonNull BoltShare.BAuthResult result) {
			super(Packet.Type.BShareAuthDataPacket);
			this.siteType = siteType;
			this.sequence = sequence;
			this.result = result;
		}
		
		@NonNull
		public BoltShare.BAuthResult getResult() {
			return result;
		}

		@NonNull
		public BoltShare.BShareSiteType getSiteType() {
			return siteType;
		}

		@Override
		public String toString() {
			return "BShareAuthDataPacket.Rsp [siteType=" + siteType + ", result=" + result + "]";
		}

		public int getSequence() {
			return sequence;
		}
	}
	
}
