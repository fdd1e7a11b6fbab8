/*
 * Enumerates the upload states, each with a numeric code and a string key that map back to the
 * constant through fromCode and fromKey. The static block fills both lookup tables once from
 * VALUES. If two constants share a code or a key, it throws an AssertionError and class
 * initialization fails.
 */
package com.ralrevio.support.share;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.support.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The overall upload state.
 */
public enum ShareSiteUploadState {

	NOT_UPLOADED(0, "NOT_UPLOADED"),
	QUEUED(1, "QUEUED"),
	UPLOADING(2, "UPLOADING"),
	UPLOADED(3, "UPLOADED"),
	UNKNOWN(4, "UNKNOWN");

	/**
	 * Cached copy of values(), so lookups and iteration do not clone the array each time.
	 */
	@NonNull
	public static final ShareSiteUploadState[] VALUES = values();

	@NonNull
	private static SparseArray<ShareSiteUploadState> CODE_LOOKUP = new SparseArray<>();

	@NonNull
	private static Map<String, ShareSiteUploadState> COL_LOOKUP = new HashMap<>();

	private final int code;

	@NonNull
	private final String key;

	static {
		for (ShareSiteUploadState c : VALUES) {
			// indexOfKey is non-negative only when the code has already been stored by an earlier
			// constant.
			if (CODE_LOOKUP.indexOfKey(c.code) >= 0) {
				throw new AssertionError("Non unique code " + c.code);
			}
			CODE_LOOKUP.put(c.code, c);

			if (COL_LOOKUP.put(c.key, c) != null) {
				throw new AssertionError("Non unique key " + c.key);
			}
		}
	}

	ShareSiteUploadState(int code, @NonNull String key) {
		this.code = code;
		this.key = key;
	}

	public int getCode() {
		return code;
	}

	@NonNull
	public String getKey() {
		return key;
	}

	@StringRes
	public int getNameId() {
		// NOT_UPLOADED and UNKNOWN have no label and return 0, so callers must treat 0 as no
		// string.
		switch (this) {
			case UNKNOWN:
			case NOT_UPLOADED:
				return 0;
			case QUEUED:
				return R.string.QUEUED;
			case UPLOADING:
				return R.string.UPLOADING;
			case UPLOADED:
				return R.string.UPLOADED;
		}
		// Reached only by a constant that has no case above; it logs through Logger.assert_ and
		// falls back to 0.
		Logger.assert_(this);
		return 0;
	}

	@Nullable
	public static ShareSiteUploadState fromCode(int code) {
		// Returns null for a code that no constant uses, such as 5.
		return CODE_LOOKUP.get(code);
	}

	@Nullable
	public static ShareSiteUploadState fromKey(@Nullable String key) {
		// A null or unmatched key gives null, because HashMap accepts null as a lookup key.
		return COL_LOOKUP.get(key);
	}

}
