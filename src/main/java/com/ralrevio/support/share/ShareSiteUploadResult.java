/*
 * Immutable record of one upload attempt: the share site, the error if there was one, and the
 * moment the object was built. Success simply means that no error is present.
 */
package com.ralrevio.support.share;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;

/**
 * Result of an upload attempt to a share site.
 */
public class ShareSiteUploadResult {

	@NonNull
	private final TimeInstant time;

	@NonNull
	private final ShareSiteType shareSiteType;

	@Nullable
	private final ShareSiteUploadError uploadError;

	/**
	 * The time comes from TimeInstant.now() at construction rather than from the caller, so it
	 * marks when the result object was created.
	 */
	ShareSiteUploadResult(@NonNull ShareSiteType shareSiteType, @Nullable ShareSiteUploadError uploadError) {
		this.time = TimeInstant.now();
		this.shareSiteType = shareSiteType;
		this.uploadError = uploadError;
	}

	@NonNull
	public ShareSiteType getShareSiteType() {
		return shareSiteType;
	}

	@NonNull
	public TimeInstant getTime() {
		return time;
	}

	@Nullable
	public ShareSiteUploadError getUploadError() {
		return uploadError;
	}

	public boolean success() {
		return uploadError == null;
	}

	@Override
	public String toString() {
		return "ShareSiteUploadResult [" + time + " " + shareSiteType + " err=" + uploadError + "]";
	}

}
