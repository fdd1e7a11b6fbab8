/*
 * Carries the outcome of a request: a result type code, optional content, and the HTTP status code
 * and message when a response was received. The accessors convert the content, which may be a
 * JsonObjectOrArray, a library wrapper or a raw org.json value, into the form the caller asks for,
 * and return null when the shape does not match. Callbacks extend NetResultCallback, whose two
 * empty methods are hooks for the background and main-thread stages of NetRequest.async.
 */
package com.ralrevio.common.net;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.io.JsonArray;
import com.ralrevio.common.io.JsonObject;
import com.ralrevio.common.io.JsonObjectOrArray;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Result of a network request.
 * 
 */
public class NetResult {

	public static class NetResultCallback {

		public void onPreComplete(@NonNull NetResult result) {}

		public void onComplete(@NonNull NetResult result) {}

	}

	public static class NetResultType {

		@Retention(RetentionPolicy.SOURCE)
		@IntDef({ SUCCESS, NOT_LOGGED_IN, MALFORMED_URL, PROTOCOL_ERROR, IO_ERROR, INVALID_RSP_CODE, INVALID_JSON, NETWORK_UNAVAILABLE, CANCELLED })
		public @interface NetResultTypeEnum {}

		public static final int	SUCCESS				= 0;
		public static final int	NOT_LOGGED_IN		= 1;
		public static final int	MALFORMED_URL		= 2;

		public static final int	PROTOCOL_ERROR		= 3;
		public static final int	IO_ERROR			= 4;
		public static final int	INVALID_RSP_CODE	= 5;
		public static final int	INVALID_JSON		= 6;
		public static final int	NETWORK_UNAVAILABLE	= 7;
		public static final int	CANCELLED			= 8;

		public static boolean success(@NetResultTypeEnum int type) {
			return type == SUCCESS;
		}

	}

	/**
	 * Shared, ready-made results; SUCCESS holds an empty JSON object, so success() is true for it.
	 */
	@NonNull
	public static final NetResult	SUCCESS             = new NetResult(NetResultType.SUCCESS,
			new JsonObjectOrArray(new JsonObject(new JSONObject())), null, null);

	@NonNull
	public static final NetResult	NOT_LOGGED_IN       = new NetResult(NetResultType.NOT_LOGGED_IN, null, null, null);

	@NonNull
	public static final NetResult	INVALID_JSON        = new NetResult(NetResultType.INVALID_JSON, null, null, null);

	@NonNull
	public static final NetResult	NETWORK_UNAVAILABLE = new NetResult(NetResultType.NETWORK_UNAVAILABLE, null, null, null);

	private final @NetResultType.NetResultTypeEnum int			mResultType;

	@Nullable
	private final Object 			mContent;

	/**
	 * Null when no response was read, as for URL, protocol, IO or cancel failures.
	 */
	@Nullable
	private final Integer			mHttpRspCode;

	@Nullable
	private final String			mHttpRspMsg;

	public NetResult(	@NetResultType.NetResultTypeEnum final int resultType,
						@Nullable final Object content,
						@Nullable final Integer httpRspCode,
						@Nullable final String httpRspMsg) {
		mResultType = resultType;
		mContent = content;
		mHttpRspCode = httpRspCode;
		mHttpRspMsg = httpRspMsg;
	}

	@Nullable
	public Integer getHttpRspCode() {
		return mHttpRspCode;
	}

	public int getHttpRspCode(int defaultValue) {
		final Integer httpRspCode = getHttpRspCode();
		return httpRspCode != null ? httpRspCode : defaultValue;
	}

	@Nullable
	public String getHttpRspMsg() {
		return mHttpRspMsg;
	}

	/**
	 * Only content that already holds an array gives a value: a JsonObjectOrArray decides for
	 * itself, and a raw JSONObject gives null.
	 */
	@Nullable
	public JSONArray getJSONArray() {
		if (mContent instanceof JsonObjectOrArray) {
			return ((JsonObjectOrArray) mContent).getJSONArray();
		} else if (mContent instanceof JsonArray) {
			return ((JsonArray) mContent).getRaw();
		} else if (mContent instanceof JSONArray) {
			return (JSONArray) mContent;
		} else {
			return null;
		}
	}

	@Nullable
	public JSONObject getJSONObject() {
		if (mContent instanceof JsonObjectOrArray) {
			return ((JsonObjectOrArray) mContent).getJSONObject();
		} else if (mContent instanceof JsonObject) {
			return ((JsonObject) mContent).getRaw();
		} else if (mContent instanceof JSONObject) {
			return (JSONObject) mContent;
		} else {
			return null;
		}
	}

	@Nullable
	public JsonArray getJsonArray() {
		if (mContent instanceof JsonObjectOrArray) {
			return ((JsonObjectOrArray) mContent).getJsonArray();
		} else if (mContent instanceof JsonArray) {
			return (JsonArray) mContent;
		} else if (mContent instanceof JSONArray) {
			// A raw JSONArray is wrapped in a new JsonArray on every call.
			return new JsonArray((JSONArray) mContent);
		} else {
			return null;
		}
	}

	@Nullable
	public JsonObject getJsonObject() {
		if (mContent instanceof JsonObjectOrArray) {
			return ((JsonObjectOrArray) mContent).getJsonObject();
		} else if (mContent instanceof JsonObject) {
			return (JsonObject) mContent;
		} else if (mContent instanceof JSONObject) {
			return new JsonObject((JSONObject) mContent);
		} else {
			return null;
		}
	}

	@NetResultType.NetResultTypeEnum
	public int getResultType() {
		return mResultType;
	}

	/**
	 * True only for a 401 status; results built from exceptions have no code and give false.
	 */
	public boolean isUnauthorized401() {
		return mResultType == NetResultType.INVALID_RSP_CODE && mHttpRspCode != null && mHttpRspCode == 401;
	}

	/**
	 * Needs both a SUCCESS type and non-null content, so a 200 reply whose body was never read, as
	 * for DELETE, reports false; getResultType tells these cases apart.
	 */
	public boolean success() {
		return NetResultType.success(mResultType) && mContent != null;
	}

	@Override
	public String toString() {
		// Content is left out; the type prints as its number and a missing HTTP code prints as
		// null.
		return "NetResult [" + mResultType + " " + mHttpRspCode + " " + mHttpRspMsg + "]";
	}

}
