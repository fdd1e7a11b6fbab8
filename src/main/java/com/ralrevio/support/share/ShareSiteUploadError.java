/*
 * Holds why one upload failed: an UploadErrorType with an optional message and, for HTTP failures,
 * the status code.
 */
package com.ralrevio.support.share;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.support.share.ShareSite.UploadErrorType;

public class ShareSiteUploadError {

	@Nullable
	private final Integer httpStatus;
	
	@Nullable
	private final String msg;
	
	@NonNull
	private final UploadErrorType type;
	
	/**
	 * The only constructor that sets httpStatus, and it fixes type to HTTP_ERROR; the other two
	 * leave httpStatus null.
	 */
	public ShareSiteUploadError(int httpStatus, @Nullable String msg) {
		this.type = UploadErrorType.HTTP_ERROR;
		this.httpStatus = httpStatus;
		this.msg = msg;
	}
	
	public ShareSiteUploadError(@NonNull UploadErrorType type) {
		this.type = type;
		this.msg = null;
		this.httpStatus = null;
	}

	public ShareSiteUploadError(@NonNull UploadErrorType type, @Nullable String msg) {
		this.type = type;
		this.msg = msg;
		this.httpStatus = null;
	}

	@NonNull
    public static final ShareSiteUploadError SITE_NOT_SUPPORT_UPLOADS = new ShareSiteUploadError(UploadErrorType.SITE_NOT_SUPPORT_UPLOADS);

	@Nullable
	public Integer getHttpStatus() {
		return httpStatus;
	}

	@Nullable
	public String getMsg() {
		return msg;
	}
	
	@NonNull
	public UploadErrorType getType() {
		return type;
	}
	
	@Override
	public String toString() {
		// Leaves out httpStatus, so HTTP errors that differ only in status print alike.
		return "ShareSiteUploadError [" + type + " " + msg + "]";
	}
	
}
