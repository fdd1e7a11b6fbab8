/*
 * Declares the sharing capability: enums that map auth statuses, share sites and auth results to
 * one-byte codes, a Listener whose callbacks carry those enums, and send methods plus a status
 * getter. Each enum stores its code as a byte, and its static fromCode turns an int back into a
 * constant, returning null when no constant holds that code.
 */
package com.ralrevio.connector.capabilities.bolt;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.connector.capabilities.Capability;

public interface BoltShare extends Capability {

	/**
	 * Codes 0 to 3 are listed out of numeric order, so a constant's ordinal is not its code; only
	 * getCode and fromCode convert between them.
	 */
	enum BAuthStatus {
		AUTH(0),

		AUTH_ERR(3),

		AUTH_STALE(2),

		NOT_AUTH(1);

		@NonNull
		private static final BAuthStatus[] VALUES = BAuthStatus.values();

		private final byte code;

		private BAuthStatus(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

		@Nullable
		public static BAuthStatus fromCode(int code) {
			// Linear scan over the cached values; the byte code is widened to int before
			// comparing, so fromCode(2) gives AUTH_STALE and fromCode(7) gives null.
			for (BAuthStatus v : VALUES)
				if (v.code == code)
					return v;
			return null;
		}
	}

	/**
	 * Codes are sparse (STRAVA 0, MAPMYFITNESS2 3, TWOPEAK 25), so a code cannot serve as an index
	 * into VALUES.
	 */
	enum BShareSiteType {

		BESTBIKESPLIT(16), //

		CYCLINGANALYTICS(22), //

		DROPBOX(15), //

		KOMOOT(18), //

		MAPMYFITNESS2(3),

		POWERTRAXX(23), //

		RIDEWITHGPS(9),

		SPORTTRACKS(17), //

		STRAVA(0), //

		WAHOOCLOUD(20), //

		TODAYSPLAN(10), //

		TODAYSPLANSKY(19), //

		TRAININGPEAKS2(14), //

		TWOPEAK(25), //

		WEB4TRAINER(24), //

		;

		@NonNull
		public static final BShareSiteType VALUES[] = BShareSiteType.values();

		private final byte code;

		private BShareSiteType(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

		@Nullable
		public static BShareSiteType fromCode(int code) {
			for (BShareSiteType v : VALUES)
				if (v.code == code)
					return v;
			return null;
		}
	}

	enum BAuthResult {
		DECODING_ERROR(2),

		OK            (0),

		OUT_OF_SEQUENCE(1),

		PACKET_RCVD   (5),

		REJECTED      (4),
		
		//
		;

		@NonNull
		private static final BAuthResult[] VALUES = BAuthResult.values();

		/**
		 * The static block below reads VALUES, and static initializers run in textual order, so
		 * VALUES must stay declared above it.
		 */
		@NonNull
		private static SparseArray<BAuthResult> CODE_LOOKUP = new SparseArray<BAuthResult>();

		static {
			for (BAuthResult v : VALUES) {
				// A repeated code makes class initialization fail with an AssertionError, instead
				// of one constant silently hiding another.
				if (CODE_LOOKUP.indexOfKey(v.code) >= 0)
					throw new AssertionError("Non unique code");
				CODE_LOOKUP.put(v.code, v);
			}
		}

		private final byte code;

		private BAuthResult(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

		public boolean ok() {
			return this == OK;
		}

		/**
		 * Keyed lookup instead of a scan; an unlisted code such as 3 yields null.
		 */
		@Nullable
		public static BAuthResult fromCode(int code) {
			return CODE_LOOKUP.get(code);
		}

	}

	interface Listener {

		void onSetRiderInfo(int riderId, @NonNull String name, int count);

		void onSetRiderInfo(int riderId, long timeMs, float lat, float lon);

		void onClearRiderInfo(int riderId);

		void onClearAllRiderInfo();

		void onSetAuthData(@NonNull BShareSiteType siteType, @NonNull BAuthResult result);

		void onDeleteShareSite(@NonNull BShareSiteType siteType);

		void onAuthStatus(@NonNull BShareSiteType siteType, @NonNull BAuthStatus authStatus);

	}

	void addListener(@NonNull Listener listener);

	void removeListener(@NonNull Listener listener);

	boolean sendSetRiderInfo(int riderId, @NonNull String name, int count);

	boolean sendSetRiderInfo(int riderId, long timestamp, float lat, float lon);

	boolean sendClearRiderInfo(int riderId);

	boolean sendClearAllRiderInfo();

	boolean sendSetAuthDataBasic(@NonNull BShareSiteType siteType, String username, String password);

	boolean sendSetAuthDataTokens(@NonNull BShareSiteType siteType, @NonNull String accessToken, @Nullable String refreshToken);

	boolean sendSetAuthDataWahooCloud(int orgId, @NonNull String orgShortName, boolean autoUpload);

	boolean sendDeleteShareSite(@NonNull BShareSiteType siteType);

	boolean sendGetAuthStatus(@NonNull BShareSiteType siteType);

	boolean sendGetAllAuthStatus();

	@Nullable
	BAuthStatus getAuthStatus(BShareSiteType siteType);

}
